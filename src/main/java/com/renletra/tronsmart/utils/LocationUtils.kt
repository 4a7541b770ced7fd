/*
 * Reports whether location services are on and supplies app version and phone details, each read
 * from the system on every call.
 */
package com.renletra.tronsmart.utils

import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.location.LocationManagerCompat

/** Location services state (Bluetooth scans need them on) and the app and phone facts the logs send. */
object LocationUtils {

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        // Without a LocationManager the answer is false, as if location were off.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * The long version code is narrowed to Int.
     */
    @JvmStatic
    fun getVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    /**
     * The package info's versionName may be null, and it is then reported as empty text.
     */
    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @JvmStatic
    fun getAppVersion(context: Context): String = getVersionName(context)

    @JvmStatic
    fun getSystemInfo(): String = "Android " + Build.VERSION.RELEASE

    /**
     * Manufacturer and model joined by a single space.
     */
    @JvmStatic
    fun getPhoneModel(): String = Build.MANUFACTURER + " " + Build.MODEL
}
