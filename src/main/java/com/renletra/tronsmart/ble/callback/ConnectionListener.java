/*
 * Every method is a default, so an implementation overrides only the names it needs.
 */
package com.renletra.tronsmart.ble.callback;

/**
 * Listener of the Apollo Q10 link (Q10Manager). The state arrives as (type, state) with state
 * 202 = connected, the data as (key, value). Screens name each in two ways; Q10Manager calls
 * onConnectionStateChanged/onStatusUpdate, which fall through to onDisconnected/onDataReceived.
 */
public interface ConnectionListener {

    /**
     * Every state change, connected included, reaches onDisconnected, so implementations must
     * check state. Q10Manager always passes type 0.
     */
    default void onConnectionStateChanged(int type, int state) {
        onDisconnected(type, state);
    }

    default void onDisconnected(int type, int state) {
    }

    default void onStatusUpdate(String key, String value) {
        onDataReceived(key, value);
    }

    default void onDataReceived(String key, String value) {
    }
}
