/*
 * Process-wide singleton holding one Bluetooth manager, created by initialize from an activity and
 * context, plus one notification center created lazily on first use and shared by every caller.
 */
package com.weldevik.lot_bluetooth

import android.app.Activity
import android.content.Context

import bluetooth.IotBluetoothManager

import com.weldevik.lot_bluetooth.nc.NotificationCenter

object IotPlugin {

    private lateinit var mIotBluetoothManager: IotBluetoothManager
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException, and each later
     * initialize call replaces the manager.
     */
    val iotBluetoothManager: IotBluetoothManager
        get() {
            return mIotBluetoothManager
        }

    private val nc_: NotificationCenter by lazy {
        NotificationCenter()
    }

    val notificationCenter: NotificationCenter
        get() {
            return nc_
        }

    fun initialize(activity: Activity, context: Context) {
        mIotBluetoothManager = IotBluetoothManager(activity, context)
    }
}
