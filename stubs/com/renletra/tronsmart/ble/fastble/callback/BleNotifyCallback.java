// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// a notification subscription and the values it brings, on the main thread.
package com.renletra.tronsmart.ble.fastble.callback;

import com.renletra.tronsmart.ble.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
