/*
 * Checks the frame builder and the checksum helper against hand-built hex strings.
 */
package com.renletra.tronsmart.ble;

import org.junit.Test;

import static com.renletra.tronsmart.ble.BleSmartConstantKt.getCS;
import static com.renletra.tronsmart.ble.BleSmartConstantKt.getCommand;
import static org.junit.Assert.assertEquals;

/** The Studio frame: header, command, length (data bytes + 10), 00, data, checksum (low byte of the sum). */
public class BleSmartConstantTest {

    @Test
    public void commandWithoutDataHasLengthTenAndChecksum() {
        // 08+EE+01+06+0A = 0x107: the checksum keeps the low byte.
        assertEquals("08EE00000001060A0007", getCommand(BleSmartConstantKt.STUDIO_GET_DEVICE, null));
    }

    @Test
    public void dataAddsItsBytesToTheLength() {
        // Two data bytes make the length 10 + 2 = 0x0C, and the checksum 08+EE+01+82+0C+01+02 =
        // 0x188 keeps 88.
        assertEquals("08EE00000001820C00010288", getCommand(BleSmartConstantKt.STUDIO_SET_EQ, "0102"));
    }

    @Test
    public void emptyDataBuildsTheSameFrameAsNone() {
        // A null and an empty data string both add no bytes.
        assertEquals(getCommand(BleSmartConstantKt.STUDIO_GET_CSB, null), getCommand(BleSmartConstantKt.STUDIO_GET_CSB, ""));
    }

    @Test
    public void checksumIsTheLowByteOfTheByteSum() {
        // 08+EE+01 = 0xF7, printed in lower case; FF+FF+02 = 0x200 wraps to 00.
        assertEquals("f7", getCS("08EE01"));
        assertEquals("00", getCS("FFFF02"));
    }
}
