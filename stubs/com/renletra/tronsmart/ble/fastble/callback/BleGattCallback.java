// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the result of a GATT connect, on the main thread.
package com.renletra.tronsmart.ble.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.renletra.tronsmart.ble.fastble.data.BleDevice;
import com.renletra.tronsmart.ble.fastble.exception.BleException;

public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** The link is up and its services are discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
