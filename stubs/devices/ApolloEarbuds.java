// Stand-in for the Apollo Bold earbuds (ScanBleApolloActivity and the screens after it): one GATT device with
// the GAIA service and the vendor service FF00, answering GAIA commands (vendor 0x000A) from its state.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A plain simulated pair of earbuds. GAIA commands arrive as 00 0A + command + payload on the GAIA command
 * characteristic and are answered on the response characteristic as 00 0A + (command | 0x8000) + status + data:
 * 0x02C0 which ear leads and whether the other is linked; 0x0302 both ears' voltages (mV, 2 bytes each, 0 for an
 * ear not linked); 0x02B0 / 0x02B2 noise cancelling / ambient on or off, 0x02B1 / 0x02B3 their state; 0x02B8 /
 * 0x02B9 EQ mode; 0x02C1 / 0x02C2 the ten touch keys; 0x0300 firmware version (its digits as hex nibbles);
 * 0x4001 registers an event (9: an ear on the charger), then reported as 0x4003; 0x022E data endpoint mode;
 * 0x0640 / 0x0641 / 0x0642 the firmware upload. The vendor characteristic FFA2 reads the EQ mode.
 */
public class ApolloEarbuds extends GaiaGattDevice {
    // commands
    static final int SET_ANC = 0x02B0, GET_ANC = 0x02B1, SET_AMBIENT = 0x02B2, GET_AMBIENT = 0x02B3;
    static final int SET_EQ = 0x02B8, GET_EQ = 0x02B9, GET_CONNECT = 0x02C0, SET_KEY = 0x02C1, GET_KEY = 0x02C2;
    static final int GET_VERSION = 0x0300, GET_BATTERY = 0x0302;
    static final int REGISTER_NOTIFICATION = 0x4001, EVENT_NOTIFICATION = 0x4003, EVENT_CHARGER = 9;
    /** Touch keys as they leave the factory: one action code (00 off .. 08) per gesture slot. */
    static final byte[] DEFAULT_KEYS = {6, 1, 1, 5, 4, 3, 2, 8, 8, 6};
    static final int MAX_EQ_MODE = 7, MAX_KEY_ACTION = 8;
    /** How an image for this product names itself and its version. */
    static final String IMAGE = "apollo-(\\d\\.\\d\\.\\d)\\b";

    // ---- state ----
    public boolean leftLinked = true, rightLinked = true;
    /** Each ear's battery voltage in mV. */
    public int leftMillivolts = 4000, rightMillivolts = 3950;
    public boolean noiseCancelling, ambient;
    public int eqMode;
    public byte[] keys = DEFAULT_KEYS.clone();
    /** Firmware version, digits only (each below 10). */
    public String version = "1.0.8";
    /** Data endpoint mode the app set (RWCP). */
    public boolean dataEndpoint;
    private boolean chargerEvents;

    public ApolloEarbuds() {
        // Every instance gets this one fixed name and address, unlike real earbuds, each of which
        // has its own address.
        super("Tronsmart Apollo Bold", "00:02:5B:33:44:01");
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
        upgradeDisconnect();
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
        if ((bytes[2] & 0x80) != 0) return BluetoothGatt.GATT_SUCCESS; // the app acknowledging an event (command | ACK)
        onGaiaCommand(bytes);
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** Status followed by the data the command asks for. */
    @Override
    protected byte[] answer(int command, byte[] in) {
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
                    ambient = false; // the app leaves ambient only through 0x02B0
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
            default:
                return status(NOT_SUPPORTED);
        }
    }

    /** A start only on an open upload not yet started. */
    @Override
    protected boolean mayStart() {
        return upgradeConnected && !started;
    }

    /** The image is checked here: it must name this product and its version ("apollo-1.0.9"), or back to a start. */
    @Override
    protected int transferComplete() {
        if (!complete || checked) return INCORRECT_STATE;
        if (imageVersion(IMAGE) == null) {
            started = complete = false;
            return INVALID_PARAMETER;
        }
        checked = true;
        return SUCCESS;
    }

    @Override
    protected int commit() {
        if (!checked) return INCORRECT_STATE;
        version = imageVersion(IMAGE);
        started = complete = checked = false;
        return SUCCESS;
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
}
