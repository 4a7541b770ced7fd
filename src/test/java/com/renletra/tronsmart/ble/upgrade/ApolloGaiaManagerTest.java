/*
 * Drives ApolloGaiaManager with a proxy service that captures every outgoing packet, feeds it
 * device packets directly, and collects the ApolloEvent objects it posts on the default EventBus.
 * Outgoing packets start with 00 0A, followed by the command's high and low bytes and any payload.
 */
package com.renletra.tronsmart.ble.upgrade;

import com.renletra.tronsmart.ble.commons.ApolloEvent;
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Apollo Bold GAIA packets: what ApolloGaiaManager sends and what it makes of the device's packets. */
@RunWith(RobolectricTestRunner.class)
public class ApolloGaiaManagerTest {

    private final List<byte[]> sent = new ArrayList<>();
    private final List<ApolloEvent> events = new ArrayList<>();
    private ApolloGaiaManager manager;

    @Subscribe
    public void onEvent(ApolloEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        manager = new ApolloGaiaManager();
        // Only sendGAIAPacket is answered, with true; every other service method returns null.
        manager.setMService((BluetoothService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BluetoothService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendGAIAPacket")) {
                        sent.add((byte[]) args[0]);
                        return true;
                    }
                    return null;
                }));
        // The default bus is shared by the whole process. Each test instance registers here and
        // unregisters in tearDown; otherwise earlier instances would keep collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void batteryRequestAndReply() {
        manager.sendCommands(0x0302);
        assertArrayEquals(bytes(0x00, 0x0A, 0x03, 0x02), sent.get(0));

        // The reply carries the command with 0x80 set on its high byte (83 02 for 0x0302). A 00
        // status byte gives state true, and the event data starts at that status byte.
        manager.onReceiveGAIAPacket(bytes(0x00, 0x0A, 0x83, 0x02, 0x00, 0x0F, 0x0A, 0x0E, 0xE8));

        assertEquals(1, events.size());
        ApolloEvent event = events.get(0);
        assertEquals(0x0302, event.getCommands());
        assertTrue(event.getState());
        assertFalse(event.getNotify());
        assertArrayEquals(bytes(0x00, 0x0F, 0x0A, 0x0E, 0xE8), event.getData());
    }

    @Test
    public void refusedCommandIsReportedAsFailed() {
        manager.sendCommands(0x02b0, bytes(0x01));
        assertArrayEquals(bytes(0x00, 0x0A, 0x02, 0xB0, 0x01), sent.get(0));

        // The same reply shape with status 01 gives state false.
        manager.onReceiveGAIAPacket(bytes(0x00, 0x0A, 0x82, 0xB0, 0x01));

        assertEquals(0x02b0, events.get(0).getCommands());
        assertFalse(events.get(0).getState());
    }

    @Test
    public void missingAcknowledgementIsReportedAsFailed() {
        manager.sendCommands(0x02b1);
        // Six simulated seconds with no reply are enough for the manager to post a failed event
        // for the pending command.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertEquals(1, events.size());
        assertEquals(0x02b1, events.get(0).getCommands());
        assertFalse(events.get(0).getState());
    }

    @Test
    public void chargerNotificationIsAcknowledged() {
        manager.registerGAIANotification();
        assertArrayEquals(bytes(0x00, 0x0A, 0x40, 0x01, 0x09), sent.get(0));

        // Each notification is answered with C0 03 and a status byte. The status is 00 when the
        // packet carries a byte after 09 and 05 when it ends at 09, and neither answer posts an
        // event.
        manager.onReceiveGAIAPacket(bytes(0x00, 0x0A, 0x40, 0x03, 0x09, 0x01));
        manager.onReceiveGAIAPacket(bytes(0x00, 0x0A, 0x40, 0x03, 0x09));

        assertArrayEquals(bytes(0x00, 0x0A, 0xC0, 0x03, 0x00), sent.get(1));
        assertArrayEquals(bytes(0x00, 0x0A, 0xC0, 0x03, 0x05), sent.get(2));
        assertTrue(events.isEmpty());
    }

    @Test
    public void pushedConnectionStateIsANotification() {
        // A packet without the 0x80 bit arrives unasked, so it is posted as a notification, with
        // its data taken from byte 4 on.
        manager.onReceiveGAIAPacket(bytes(0x00, 0x0A, 0x02, 0xC0, 0x00, 0x01, 0x02));

        assertEquals(0x02c0, events.get(0).getCommands());
        assertTrue(events.get(0).getNotify());
        assertArrayEquals(bytes(0x00, 0x01, 0x02), events.get(0).getData());
    }
}
