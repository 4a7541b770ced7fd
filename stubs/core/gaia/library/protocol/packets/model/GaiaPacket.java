// Stand-in for the GAIA library's packet class (GAIA v2 over BLE): vendor id, command id and
// payload, as the GAIA service and ApolloGaiaManager exchange them.
package core.gaia.library.protocol.packets.model;

import com.qualcomm.qti.libraries.gaia.GaiaException;

import java.util.Arrays;

/**
 * BLE layout: vendor id (2 bytes), command (2 bytes, bit 15 set for an acknowledgement), payload.
 * An acknowledgement's payload starts with its status (0 = success); an event notification's
 * (0x4003) and a notification registration's (0x4001) payload starts with the event id.
 */
public class GaiaPacket {

    public static final int TRANSPORT_BLE = 0;
    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

    private final int vendorId;
    private final int command;
    private final byte[] payload;

    public GaiaPacket(int vendorId, int command, byte[] payload) {
        this.vendorId = vendorId;
        this.command = command;
        this.payload = payload == null ? new byte[0] : payload;
    }

    /** Reads a packet as it came from the device. */
    public GaiaPacket(byte[] source) throws GaiaException {
        if (source == null || source.length < 4) {
            throw new GaiaException("GAIA packet shorter than its 4-byte header");
        }
        vendorId = ((source[0] & 0xFF) << 8) | (source[1] & 0xFF);
        command = ((source[2] & 0xFF) << 8) | (source[3] & 0xFF);
        payload = Arrays.copyOfRange(source, 4, source.length);
    }

    /** A command whose payload is the event id followed by data, e.g. a notification registration. */
    public static GaiaPacket create(int vendor, int command, int event, byte[] data, int transportType)
            throws GaiaException {
        // Any transport other than BLE throws in this stub, while the GAIA library also lays out
        // packets for the RFCOMM (BR/EDR) transport.
        if (transportType != TRANSPORT_BLE) {
            throw new GaiaException("only the BLE packet layout is supported");
        }
        int length = data == null ? 0 : data.length;
        byte[] payload = new byte[length + 1];
        payload[0] = (byte) event;
        if (length > 0) System.arraycopy(data, 0, payload, 1, length);
        return new GaiaPacket(vendor, command, payload);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[4 + payload.length];
        bytes[0] = (byte) (vendorId >> 8);
        bytes[1] = (byte) vendorId;
        bytes[2] = (byte) (command >> 8);
        bytes[3] = (byte) command;
        System.arraycopy(payload, 0, bytes, 4, payload.length);
        return bytes;
    }

    public int getVendorId() {
        return vendorId;
    }

    /** The command without the acknowledgement bit. */
    public int getCommandId() {
        return command & ~ACKNOWLEDGMENT_MASK;
    }

    public boolean isAcknowledgement() {
        return (command & ACKNOWLEDGMENT_MASK) != 0;
    }

    /** Status of an acknowledgement, -1 for any other packet. */
    public int getStatus() {
        return isAcknowledgement() && payload.length > 0 ? payload[0] & 0xFF : -1;
    }

    /** Event id of a notification or registration, -1 for any other packet. */
    public int getEventId() {
        int id = getCommandId();
        boolean event = id == COMMAND_EVENT_NOTIFICATION || id == COMMAND_REGISTER_NOTIFICATION;
        return event && payload.length > 0 ? payload[0] & 0xFF : -1;
    }

    public byte[] getPayload() {
        return payload;
    }
}
