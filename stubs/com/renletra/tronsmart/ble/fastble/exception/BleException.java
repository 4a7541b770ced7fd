// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// why a connect, read, write or notify failed.
package com.renletra.tronsmart.ble.fastble.exception;

/**
 * Concrete here; FastBle's is abstract, used through subclasses such as GattException.
 */
public class BleException {

    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
