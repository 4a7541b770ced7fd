// Stand-in for the GAIA Client core library's feature failure reasons: a feature missing from the device's
// list, or the device refusing to give the list.
package com.qualcomm.qti.gaiaclient.core.data

enum class Reason { NOT_SUPPORTED, REJECTED }
