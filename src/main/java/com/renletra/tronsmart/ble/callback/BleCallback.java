/*
 * onSuccess leads to onReadSuccess and then onDataReceived; onFailure leads to onReadFailure and
 * then onError. Overriding a method at any step ends the chain there unless the override calls on.
 */
package com.renletra.tronsmart.ble.callback;

/**
 * Result of one GATT read on the earbuds' vendor service: the bytes read, or a failure. Screens
 * name the two results in three ways; each overrides one pair, and the reader calls
 * onSuccess/onFailure, which fall through to the other names.
 */
public interface BleCallback {

    default void onSuccess(byte[] data) {
        onReadSuccess(data);
    }

    default void onFailure() {
        onReadFailure();
    }

    default void onReadSuccess(byte[] data) {
        onDataReceived(data);
    }

    default void onReadFailure() {
        onError();
    }

    default void onDataReceived(byte[] data) {
    }

    default void onError() {
    }
}
