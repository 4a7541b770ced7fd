// Stand-in for the GAIA library's GaiaManager: builds GAIA requests and acknowledgements, reads
// the packets the device sends and hands them to its subclass by kind.
package com.renletra.tronsmart.ble.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.qualcomm.qti.libraries.gaia.GaiaException;

import java.util.HashMap;
import java.util.Map;

import core.gaia.library.protocol.packets.model.GaiaPacket;

public abstract class AAGaiaManager {

    /** Vendor id of every command the app sends. */
    public static final int VENDOR = 0x000A;
    /** Time a request waits for its acknowledgement. */
    static final long ACKNOWLEDGEMENT_TIMEOUT_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> pending = new HashMap<>();

    protected abstract boolean sendGAIAPacket(byte[] packet);

    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    /** A packet from the device that is neither an acknowledgement nor handled by manageReceivedPacket. */
    protected abstract void receiveNotify(GaiaPacket packet);

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    protected abstract void onSendingFailed(GaiaPacket packet);

    public int getTransportType() {
        return GaiaPacket.TRANSPORT_BLE;
    }

    /** Bytes that came from the device's GAIA response endpoint. */
    public void onReceiveGAIAPacket(byte[] data) {
        GaiaPacket packet;
        try {
            packet = new GaiaPacket(data);
        } catch (GaiaException e) {
            return;
        }
        if (packet.isAcknowledgement()) {
            Runnable timeout = pending.remove(packet.getCommandId());
            if (timeout != null) handler.removeCallbacks(timeout);
            if (packet.getStatus() == 0) {
                receiveSuccessfulAcknowledgement(packet);
            } else {
                receiveUnsuccessfulAcknowledgement(packet);
            }
        } else if (!manageReceivedPacket(packet)) {
            receiveNotify(packet);
        }
    }

    protected GaiaPacket createPacket(int command) {
        return new GaiaPacket(VENDOR, command, null);
    }

    protected GaiaPacket createPacket(int command, byte[] payload) {
        return new GaiaPacket(VENDOR, command, payload);
    }

    protected GaiaPacket createGaiaPacket(int command) {
        return createPacket(command);
    }

    /** Sends a command and waits for its acknowledgement. */
    protected void createRequest(final GaiaPacket packet) {
        if (!sendGAIAPacket(packet.getBytes())) {
            onSendingFailed(packet);
            return;
        }
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                pending.remove(packet.getCommandId());
                hasNotReceivedAcknowledgementPacket(packet);
            }
        };
        Runnable previous = pending.put(packet.getCommandId(), timeout);
        if (previous != null) handler.removeCallbacks(previous);
        handler.postDelayed(timeout, ACKNOWLEDGEMENT_TIMEOUT_MS);
    }

    /** Answers a packet from the device with the given status and optional data. */
    protected void createAcknowledgmentRequest(GaiaPacket packet, int status, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] payload = new byte[length + 1];
        payload[0] = (byte) status;
        if (length > 0) System.arraycopy(data, 0, payload, 1, length);
        GaiaPacket ack = new GaiaPacket(packet.getVendorId(),
                packet.getCommandId() | GaiaPacket.ACKNOWLEDGMENT_MASK, payload);
        sendGAIAPacket(ack.getBytes());
    }
}
