// The shared plumbing of the GAIA-over-GATT earbud stand-ins (no product of its own): the GAIA service
// (1101 commands, 1102 answers, 1103 data) and the vendor service FF00, the GAIA packet framing, its statuses,
// and the firmware upload (VM upgrade over GAIA) taken chunk by chunk. A subclass stands in for one product:
// it answers its own other commands (answer) and overrides the upload's rules where its own differ (the hooks below).
package devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GaiaGattDevice extends GattDevice {
    static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_DATA = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");
    static final UUID VENDOR_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID EQ = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");

    static final int VENDOR = 0x000A, ACK = 0x8000;
    // GAIA statuses
    static final int SUCCESS = 0, NOT_SUPPORTED = 1, INSUFFICIENT_RESOURCES = 3, INVALID_PARAMETER = 5, INCORRECT_STATE = 6;
    static final int SET_DATA_ENDPOINT_MODE = 0x022E;
    static final int UPGRADE_CONNECT = 0x0640, UPGRADE_DISCONNECT = 0x0641, UPGRADE_CONTROL = 0x0642;
    // first byte of an UPGRADE_CONTROL payload
    static final int START_REQ = 0x01, DATA = 0x04, ABORT_REQ = 0x07, TRANSFER_COMPLETE_RES = 0x0C, COMMIT_CFM = 0x10;

    /** The firmware image of the upload in progress or last completed. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The upload: opened (0x0640), started, its last chunk received, its image checked (where a product checks it). */
    protected boolean upgradeConnected, started, complete, checked;

    protected GaiaGattDevice(String name, String address) {
        super(name, address);
        addCharacteristic(GAIA_SERVICE, GAIA_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(GAIA_SERVICE, GAIA_RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(GAIA_SERVICE, GAIA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** A GAIA command [vendor 2][command 2][payload], answered on 1102 as [vendor][command | ACK][status][data]. */
    protected void onGaiaCommand(byte[] packet) {
        if (packet.length < 4) return;
        int vendor = (packet[0] & 0xFF) << 8 | packet[1] & 0xFF;
        int command = (packet[2] & 0xFF) << 8 | packet[3] & 0xFF;
        byte[] in = Arrays.copyOfRange(packet, 4, packet.length);
        byte[] answer = vendor != VENDOR ? status(NOT_SUPPORTED)
                : command == UPGRADE_CONNECT ? status(upgradeConnect())
                : command == UPGRADE_DISCONNECT ? status(upgradeDisconnect())
                : command == UPGRADE_CONTROL ? status(upgradeControl(in))
                : answer(command, in);
        notify(GAIA_RESPONSE, packet(vendor, command | ACK, answer));
    }

    /** Any other command of the product's vendor: status followed by the data it asks for. */
    protected abstract byte[] answer(int command, byte[] in);

    /** 0x0640 opens the upload: refused while it is open (a product may have its own rule). */
    protected int upgradeConnect() {
        if (upgradeConnected) return INCORRECT_STATE;
        upgradeConnected = true;
        return SUCCESS;
    }

    /** 0x0641 closes the upload wherever it stood. */
    protected int upgradeDisconnect() {
        upgradeConnected = started = complete = checked = false;
        return SUCCESS;
    }

    /** Transfer complete: once the last chunk is in (a product may check the image here). */
    protected int transferComplete() {
        return complete ? SUCCESS : INCORRECT_STATE;
    }

    /** Commit: the image's version takes effect, by the product's rule. */
    protected abstract int commit();

    /** Whether a start may begin the image now (by default at any point). */
    protected boolean mayStart() {
        return true;
    }

    /** Whether an image of this many bytes fits (by default any). */
    protected boolean fits(int size) {
        return true;
    }

    /** One upload step [step][length 2][data]: start, data ([1 on the last chunk][bytes]), transfer complete, commit, abort. */
    protected int upgradeControl(byte[] in) {
        if (in.length < 3 || ((in[1] & 0xFF) << 8 | in[2] & 0xFF) != in.length - 3) return INVALID_PARAMETER;
        int length = in.length - 3;
        switch (in[0]) {
            case START_REQ:
                if (!mayStart()) return INCORRECT_STATE;
                firmware.reset();
                started = true;
                complete = checked = false;
                return SUCCESS;
            case DATA:
                if (!started || complete || length < 1) return INCORRECT_STATE;
                if (!fits(firmware.size() + length - 1)) return INSUFFICIENT_RESOURCES;
                firmware.write(in, 4, length - 1);
                complete = in[3] == 1;
                return SUCCESS;
            case TRANSFER_COMPLETE_RES:
                return transferComplete();
            case COMMIT_CFM:
                return commit();
            case ABORT_REQ:
                firmware.reset();
                started = complete = checked = false;
                return SUCCESS;
            default:
                return NOT_SUPPORTED;
        }
    }

    /** What the pattern's first group finds in the image's bytes, null where it finds nothing. */
    protected String imageVersion(String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(new String(firmware.toByteArray(), StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : null;
    }

    static byte[] status(int status, byte[]... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status);
        for (byte[] d : data) out.write(d, 0, d.length);
        return out.toByteArray();
    }

    static byte[] packet(int vendor, int command, byte[] payload) {
        byte[] bytes = new byte[4 + payload.length];
        bytes[0] = (byte) (vendor >> 8);
        bytes[1] = (byte) vendor;
        bytes[2] = (byte) (command >> 8);
        bytes[3] = (byte) command;
        System.arraycopy(payload, 0, bytes, 4, payload.length);
        return bytes;
    }
}
