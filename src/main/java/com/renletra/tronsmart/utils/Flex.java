/*
 * Returns its argument unchanged; its only effect is the platform type Kotlin infers for the
 * result.
 */
package com.renletra.tronsmart.utils;

/**
 * Hands a value back to Kotlin with a platform type: the screens use the bound Bluetooth service both
 * with null checks and with plain member calls, which only a platform type allows.
 */
public final class Flex {

    private Flex() {
    }

    public static <T> T of(T value) {
        return value;
    }
}
