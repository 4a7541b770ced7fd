package com.renletra.tronsmart.ble

/**
 * The serial (RFCOMM) connection manager, under the name BleController gives it.
 */
typealias BluetoothCommunicationManager = BlutoothConnectManager
