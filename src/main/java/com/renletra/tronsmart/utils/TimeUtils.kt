/*
 * Formats epoch milliseconds in the default time zone and locale, with a new SimpleDateFormat for
 * each call.
 */
package com.renletra.tronsmart.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    /** A moment (milliseconds) as local date and time, e.g. 2024-05-01 14:30. */
    fun format(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))
}
