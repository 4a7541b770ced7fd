/*
 * Checks that initData turns a command constant and a hex payload into a fixed six-byte prefix,
 * two command bytes and the payload bytes.
 */
package com.renletra.tronsmart.ble;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** Force 2 frames: "TRON", 01 09, the command id, the payload. */
public class Force2FrameTest {

    @Test
    public void batteryRequestFrame() {
        byte[] frame = BleForce2ConstantKt.initData(BleForce2ConstantKt.FORCE2_GET_BATTERY_LEVEL, "00");
        assertArrayEquals(new byte[]{0x54, 0x52, 0x4F, 0x4E, 0x01, 0x09, (byte) 0xFF, (byte) 0xA2, 0x00}, frame);
    }

    @Test
    public void playModeFrameCarriesItsPayload() {
        // Only the last command byte and the payload byte differ from the battery frame, so the
        // prefix does not depend on the command.
        byte[] frame = BleForce2ConstantKt.initData(BleForce2ConstantKt.FORCE2_SWITCH_PLAY_MODE, "02");
        assertArrayEquals(new byte[]{0x54, 0x52, 0x4F, 0x4E, 0x01, 0x09, (byte) 0xFF, (byte) 0xA5, 0x02}, frame);
    }
}
