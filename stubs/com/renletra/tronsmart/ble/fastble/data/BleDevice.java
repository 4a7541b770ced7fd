// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// a device seen in a scan or connected over GATT.
package com.renletra.tronsmart.ble.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device) {
        this(device, null);
    }

    /** name: the advertised name, when the scan record carries one. */
    public BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public String getName() {
        // Prefers the scan record's name; FastBle returns the device's own name.
        return name != null ? name : device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
