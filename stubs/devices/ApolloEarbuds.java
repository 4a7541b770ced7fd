// Stand-in for the Apollo Bold earbuds (ScanBleApolloActivity and the screens after it): one GATT device with
// the GAIA service and the vendor service FF00, answering GAIA commands (vendor 0x000A) from its state.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain simulated pair of earbuds. GAIA commands arrive as 00 0A + command + payload on the GAIA command
 * characteristic and are answered on the response characteristic as 00 0A + (command | 0x8000) + status + data:
 * 0x02C0 which ear leads and whether the other is linked; 0x0302 both ears' voltages (mV, 2 bytes each, 0 for an
 * ear not linked); 0x02B0 / 0x02B2 noise cancelling / ambient on or off, 0x02B1 / 0x02B3 their state; 0x02B8 /
 * 0x02B9 EQ mode; 0x02C1 / 0x02C2 the ten touch keys; 0x0300 firmware version (its digits as hex nibbles);
 * 0x4001 registers an event (9: an ear on the charger), then reported as 0x4003; 0x022E data endpoint mode;
 * 0x0640 / 0x0641 / 0x0642 the firmware upload. The vendor characteristic FFA2 reads the EQ mode.
 */
public class ApolloEarbuds extends GattDevice {
    static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_DATA = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");
    static final UUID VENDOR_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID EQ = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");

    static final int VENDOR = 0x000A;
    static final int ACK = 0x8000;
    // GAIA status
    static final int SUCCESS = 0, NOT_SUPPORTED = 1, INVALID_PARAMETER = 5, INCORRECT_STATE = 6;
    // commands
    static final int SET_ANC = 0x02B0, GET_ANC = 0x02B1, SET_AMBIENT = 0x02B2, GET_AMBIENT = 0x02B3;
    static final int SET_EQ = 0x02B8, GET_EQ = 0x02B9, GET_CONNECT = 0x02C0, SET_KEY = 0x02C1, GET_KEY = 0x02C2;
    static final int GET_VERSION = 0x0300, GET_BATTERY = 0x0302, SET_DATA_ENDPOINT_MODE = 0x022E;
    static final int REGISTER_NOTIFICATION = 0x4001, EVENT_NOTIFICATION = 0x4003, EVENT_CHARGER = 9;
    static final int UPGRADE_CONNECT = 0x0640, UPGRADE_DISCONNECT = 0x0641, UPGRADE_CONTROL = 0x0642;
    // first byte of an UPGRADE_CONTROL payload
    static final int START_REQ = 0x01, DATA = 0x04, ABORT_REQ = 0x07, TRANSFER_COMPLETE_RES = 0x0C, COMMIT_CFM = 0x10;
    /** Touch keys as they leave the factory: one action code (00 off .. 08) per gesture slot. */
    static final byte[] DEFAULT_KEYS = {6, 1, 1, 5, 4, 3, 2, 8, 8, 6};
    static final int MAX_EQ_MODE = 7, MAX_KEY_ACTION = 8;

    // ---- state ----
    public boolean leftLinked = true, rightLinked = true;
    /** Each ear's battery voltage in mV. */
    public int leftMillivolts = 4000, rightMillivolts = 3950;
    public boolean noiseCancelling, ambient;
    public int eqMode;
    public byte[] keys = DEFAULT_KEYS.clone();
    /** Firmware version, digits only (each below 10). */
    public String version = "1.0.8";
    /** The firmware image of the upload in progress or last completed. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** Data endpoint mode the app set (RWCP). */
    public boolean dataEndpoint;
    private boolean chargerEvents;
    private enum Upgrade { IDLE, CONNECTED, STARTED, RECEIVED, VALIDATED }
    private Upgrade upgrade = Upgrade.IDLE;

    public ApolloEarbuds() {
        super("Tronsmart Apollo Bold", "00:02:5B:33:44:01");
        addCharacteristic(GAIA_SERVICE, GAIA_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(GAIA_SERVICE, GAIA_RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(GAIA_SERVICE, GAIA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(VENDOR_SERVICE, EQ, BluetoothGattCharacteristic.PROPERTY_READ);
    }

    /** Puts an ear in (false) or out of (true) its charging case: the link follows, and the app is told. */
    public void setLinked(boolean left, boolean right) {
        leftLinked = left;
        rightLinked = right;
        if (chargerEvents) {
            notify(GAIA_RESPONSE, packet(VENDOR, EVENT_NOTIFICATION, new byte[]{EVENT_CHARGER, (byte) (left && right ? 0 : 1)}));
        }
        notify(GAIA_RESPONSE, packet(VENDOR, GET_CONNECT, status(SUCCESS, connection())));
    }

    // ---- protocol ----

    /** A new link starts with no event registered and no upload. */
    @Override
    protected void onConnected(Link link) {
        chargerEvents = false;
        upgrade = Upgrade.IDLE;
    }

    /** The vendor characteristic FFA2 reads the EQ mode; nothing else is readable. */
    @Override
    protected byte[] onRead(Link link, UUID characteristic) {
        return EQ.equals(characteristic) ? readEq() : null;
    }

    private byte[] readEq() {
        return new byte[]{(byte) eqMode};
    }

    /** A GAIA packet the app wrote is answered on the response characteristic; nothing else is writable. */
    @Override
    protected int onWrite(Link link, UUID characteristic, byte[] bytes) {
        if (!GAIA_COMMAND.equals(characteristic)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        if (bytes.length < 4) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        int vendor = (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF;
        int command = (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
        if ((command & ACK) != 0) return BluetoothGatt.GATT_SUCCESS; // the app acknowledging an event
        byte[] answer = vendor == VENDOR ? answer(command, Arrays.copyOfRange(bytes, 4, bytes.length)) : status(NOT_SUPPORTED);
        notify(GAIA_RESPONSE, packet(vendor, command | ACK, answer));
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Status followed by the data the command asks for. */
    private byte[] answer(int command, byte[] in) {
        switch (command) {
            case GET_CONNECT:
                return status(SUCCESS, connection());
            case GET_BATTERY:
                return status(SUCCESS, word(leftLinked ? leftMillivolts : 0), word(rightLinked ? rightMillivolts : 0));
            case SET_ANC:
            case SET_AMBIENT:
                if (in.length != 1 || (in[0] & 0xFF) > 1) return status(INVALID_PARAMETER);
                if (command == SET_ANC) {
                    noiseCancelling = in[0] == 1;
                    ambient &= !noiseCancelling;
                } else {
                    ambient = in[0] == 1;
                    noiseCancelling &= !ambient;
                }
                return status(SUCCESS);
            case GET_ANC:
                return status(SUCCESS, new byte[]{(byte) (noiseCancelling ? 1 : 0)});
            case GET_AMBIENT:
                return status(SUCCESS, new byte[]{(byte) (ambient ? 1 : 0)});
            case SET_EQ:
                if (in.length != 1 || (in[0] & 0xFF) > MAX_EQ_MODE) return status(INVALID_PARAMETER);
                eqMode = in[0];
                return status(SUCCESS);
            case GET_EQ:
                return status(SUCCESS, readEq());
            case SET_KEY:
                if (in.length != keys.length) return status(INVALID_PARAMETER);
                for (byte action : in) if ((action & 0xFF) > MAX_KEY_ACTION) return status(INVALID_PARAMETER);
                keys = in;
                return status(SUCCESS);
            case GET_KEY:
                return status(SUCCESS, keys);
            case GET_VERSION:
                return status(SUCCESS, versionBytes(version));
            case REGISTER_NOTIFICATION:
                if (in.length < 1 || in[0] != EVENT_CHARGER) return status(NOT_SUPPORTED, in.length > 0 ? new byte[]{in[0]} : new byte[0]);
                chargerEvents = true;
                return status(SUCCESS, new byte[]{in[0]});
            case SET_DATA_ENDPOINT_MODE:
                if (in.length != 1 || (in[0] & 0xFF) > 1) return status(INVALID_PARAMETER);
                dataEndpoint = in[0] == 1;
                return status(SUCCESS);
            case UPGRADE_CONNECT:
                if (upgrade != Upgrade.IDLE) return status(INCORRECT_STATE);
                upgrade = Upgrade.CONNECTED;
                return status(SUCCESS);
            case UPGRADE_DISCONNECT:
                upgrade = Upgrade.IDLE;
                return status(SUCCESS);
            case UPGRADE_CONTROL:
                return status(upgradeControl(in));
            default:
                return status(NOT_SUPPORTED);
        }
    }

    /**
     * One step of the upload: start, data chunks (a flag byte, 1 on the last, then the bytes), transfer complete
     * (the image is checked: it must name this product and its version), commit (the version takes effect), or
     * abort. A step out of order is refused.
     */
    private int upgradeControl(byte[] in) {
        if (in.length < 3 || ((in[1] & 0xFF) << 8 | in[2] & 0xFF) != in.length - 3) return INVALID_PARAMETER;
        byte[] data = Arrays.copyOfRange(in, 3, in.length);
        switch (in[0]) {
            case START_REQ:
                if (upgrade != Upgrade.CONNECTED) return INCORRECT_STATE;
                firmware.reset();
                upgrade = Upgrade.STARTED;
                return SUCCESS;
            case DATA:
                if (upgrade != Upgrade.STARTED || data.length < 1) return INCORRECT_STATE;
                firmware.write(data, 1, data.length - 1);
                if (data[0] == 1) upgrade = Upgrade.RECEIVED;
                return SUCCESS;
            case TRANSFER_COMPLETE_RES:
                if (upgrade != Upgrade.RECEIVED) return INCORRECT_STATE;
                if (imageVersion() == null) {
                    upgrade = Upgrade.CONNECTED;
                    return INVALID_PARAMETER;
                }
                upgrade = Upgrade.VALIDATED;
                return SUCCESS;
            case COMMIT_CFM:
                if (upgrade != Upgrade.VALIDATED) return INCORRECT_STATE;
                version = imageVersion();
                upgrade = Upgrade.CONNECTED;
                return SUCCESS;
            case ABORT_REQ:
                firmware.reset();
                upgrade = upgrade == Upgrade.IDLE ? Upgrade.IDLE : Upgrade.CONNECTED;
                return SUCCESS;
            default:
                return NOT_SUPPORTED;
        }
    }

    /** The version an image for this product carries in its header ("apollo-1.0.9"), null for any other image. */
    private String imageVersion() {
        String head = new String(firmware.toByteArray(), StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("apollo-(\\d\\.\\d\\.\\d)\\b").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** Which ear leads (01 left, 02 right) and whether the other is linked (02) or not (00). */
    private byte[] connection() {
        boolean leftLeads = leftLinked || !rightLinked;
        return new byte[]{(byte) (leftLeads ? 1 : 2), (byte) ((leftLeads ? rightLinked : leftLinked) ? 2 : 0)};
    }

    /** "1.0.9" as 01 09: each digit one hex nibble, as the app reads the hex text back as decimal digits. */
    private static byte[] versionBytes(String version) {
        String digits = String.format("%4s", version.replace(".", "")).replace(' ', '0');
        return new byte[]{(byte) Integer.parseInt(digits.substring(0, 2), 16), (byte) Integer.parseInt(digits.substring(2, 4), 16)};
    }

    private static byte[] word(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] status(int status, byte[]... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status);
        for (byte[] d : data) out.write(d, 0, d.length);
        return out.toByteArray();
    }

    private static byte[] packet(int vendor, int command, byte[] payload) {
        byte[] bytes = new byte[4 + payload.length];
        bytes[0] = (byte) (vendor >> 8);
        bytes[1] = (byte) vendor;
        bytes[2] = (byte) (command >> 8);
        bytes[3] = (byte) command;
        System.arraycopy(payload, 0, bytes, 4, payload.length);
        return bytes;
    }
}
