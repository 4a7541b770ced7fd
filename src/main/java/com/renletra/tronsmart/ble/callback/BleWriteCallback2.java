/*
 * Overriding onWriteSuccess or onWriteFailure ends the chain there, so onWrite or onError then
 * runs only if the override calls it.
 */
package com.renletra.tronsmart.ble.callback;

/**
 * Result of one GATT write on the earbuds' vendor service. Java, so that screens may override
 * the written bytes as nullable or not. The writer calls onWriteSuccess/onWriteFailure, which
 * fall through to onWrite/onError for the screens that use those names.
 */
public abstract class BleWriteCallback2 {

    /**
     * For a one-shot write, DeviceManager passes current 1, total 1 and the whole array.
     */
    public void onWriteSuccess(int current, int total, byte[] justWrite) {
        onWrite(current, total, justWrite);
    }

    public void onWriteFailure() {
        onError();
    }

    public void onWrite(int current, int total, byte[] justWrite) {
    }

    public void onError() {
    }
}
