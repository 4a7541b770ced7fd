/*
 * Exercises the device-manager functions and their BluetoothService extensions against a
 * reflective proxy that records every call. Each test can then check which characteristic a call
 * targeted and drive the recorded result callback by hand. Boolean calls answer with the answers
 * field, so a test can make every service call fail.
 */
package com.renletra.tronsmart.ble.devicemanager;

import com.renletra.tronsmart.ble.BleEarConstantKt;
import com.renletra.tronsmart.ble.callback.BleCallback;
import com.renletra.tronsmart.ble.callback.BleWriteCallback2;
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Spunky Beat replies as the device-manager functions read them from the vendor GATT service. */
public class DeviceManagerTest {

    /**
     * Each entry holds the called method's name and its argument array, in call order.
     */
    private final List<Object[]> calls = new ArrayList<>();
    private BluetoothService service;
    private boolean answers = true;

    @Before
    public void setUp() {
        service = (BluetoothService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BluetoothService.class}, (proxy, method, args) -> {
                    calls.add(new Object[]{method.getName(), args});
                    return method.getReturnType() == boolean.class ? answers : null;
                });
    }

    /**
     * Takes the last argument of the latest call as the result callback. It relies on the callback
     * being the final parameter, and must be read right after the call that registered it.
     */
    private BluetoothService.GattResult lastResult() {
        Object[] args = (Object[]) calls.get(calls.size() - 1)[1];
        return (BluetoothService.GattResult) args[args.length - 1];
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void statusNotificationGivesEarsAndBatteries() {
        List<String> seen = new ArrayList<>();
        BluetoothServiceExtKt.notifyStatus(service, (left, right, leftValue, rightValue) -> {
            seen.add(left + " " + right + " " + leftValue + " " + rightValue);
            return Unit.INSTANCE;
        });
        Object[] args = (Object[]) calls.get(0)[1];
        assertEquals("notify", calls.get(0)[0]);
        // args[1] is the second parameter of notify, the characteristic UUID.
        assertEquals(BleEarConstantKt.UUID_INFO, args[1]);

        // All five packets go to the same callback. Bytes 2 and 3 become the battery levels (0x50
        // = 80, 0x3C = 60, 0x64 = 100), and the first two bytes set the ear flags. The packet with
        // zero trailing bytes and the two-byte packet produce no call.
        lastResult().onResult(true, bytes(0x01, 0x02, 0x50, 0x3C, 0x13, 0x45, 0x67));
        lastResult().onResult(true, bytes(0x02, 0x01, 0x40, 0x00, 0x13, 0x45, 0x67));
        lastResult().onResult(true, bytes(0x01, 0x01, 0x64, 0x00, 0x13, 0x45, 0x67));
        lastResult().onResult(true, bytes(0x01, 0x02, 0x50, 0x3C, 0x00, 0x00, 0x00));
        lastResult().onResult(true, bytes(0x01, 0x02));

        assertEquals(3, seen.size());
        assertEquals("true true 80 60", seen.get(0));
        assertEquals("false true 64 0", seen.get(1));
        assertEquals("true false 100 0", seen.get(2));
    }

    @Test
    public void versionReadReachesEachCallbackForm() {
        List<String> seen = new ArrayList<>();
        DeviceManagerKt.getVersion(service, new BleCallback() {
            @Override
            public void onSuccess(byte[] data) {
                seen.add("success " + data.length);
            }
        });
        // The first form reports a successful read through onSuccess, with all 14 bytes.
        lastResult().onResult(true, new byte[14]);
        BluetoothServiceExtKt.getVersion(service, new BleCallback() {
            @Override
            public void onDataReceived(byte[] data) {
                seen.add("received " + data.length);
            }

            @Override
            public void onError() {
                seen.add("error");
            }
        });
        // The extension form reports a failed result through onError only; onDataReceived is not
        // reached, as the count of two confirms.
        lastResult().onResult(false, null);

        assertEquals(BleEarConstantKt.UUID_VERSION, ((Object[]) calls.get(0)[1])[1]);
        assertEquals(2, seen.size());
        assertEquals("success 14", seen.get(0));
        assertEquals("error", seen.get(1));
    }

    @Test
    public void withoutServiceOrCharacteristicTheCallFails() {
        List<String> seen = new ArrayList<>();
        BleCallback read = new BleCallback() {
            @Override
            public void onReadFailure() {
                seen.add("read failed");
            }
        };
        // A null service is reported through onReadFailure.
        DeviceManagerKt.readEQ(null, read);
        // From here every boolean proxy call returns false, so the service refuses both the read
        // and the write.
        answers = false;
        DeviceManagerKt.readApollo(service, read);
        DeviceManagerKt.setKey(service, bytes(0x01, 0x01, 0x01, 0x01), new BleWriteCallback2() {
            @Override
            public void onError() {
                seen.add("write failed");
            }
        });
        // The two read failures come first, then the write's onError.
        assertEquals(3, seen.size());
        assertEquals("write failed", seen.get(2));
    }

    @Test
    public void writesGoToTheirCharacteristic() {
        List<byte[]> written = new ArrayList<>();
        BleWriteCallback2 callback = new BleWriteCallback2() {
            @Override
            public void onWrite(int current, int total, byte[] justWrite) {
                written.add(justWrite);
            }
        };
        DeviceManagerKt.setEQ(service, bytes(0x03), callback);
        // A successful write result passes the written bytes to onWrite.
        lastResult().onResult(true, null);
        BluetoothServiceExtKt.setOTA(service, bytes(0x01), callback);
        lastResult().onResult(true, null);

        // No other service calls happen between the two writes, so they are calls 0 and 1.
        assertEquals(BleEarConstantKt.UUID_EQ, ((Object[]) calls.get(0)[1])[1]);
        assertEquals(BleEarConstantKt.UUID_OTA, ((Object[]) calls.get(1)[1])[1]);
        assertArrayEquals(bytes(0x03), written.get(0));
        assertArrayEquals(bytes(0x01), written.get(1));
    }
}
