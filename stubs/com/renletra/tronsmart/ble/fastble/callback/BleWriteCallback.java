// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the result of one characteristic write, on the main thread. Java, so that screens may
// override the written bytes as nullable or not.
package com.renletra.tronsmart.ble.fastble.callback;

import com.renletra.tronsmart.ble.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
