// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the result of one characteristic read, on the main thread.
package com.renletra.tronsmart.ble.fastble.callback;

import com.renletra.tronsmart.ble.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
