// Stand-in for the Spunky Beat earbuds (advertised names contain "3020AA"): two simulated GATT devices,
// the left and the right ear, each "3020AA" + its own MAC in hex. Each ear serves the GAIA service
// (1101 commands, 1102 answers, 1103 data) and the vendor service FF00 (FFA8 versions, FFA5 status,
// FFA2 EQ, FFA4 touch keys, FFA6 OTA flag) from the pair's state, and takes a firmware upload
// (VM upgrade over GAIA) chunk by chunk; the new version takes effect when the upload is committed.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpunkyEarbuds {

    static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_DATA = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");
    static final UUID VENDOR_SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID EQ = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    static final UUID KEYS = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
    static final UUID STATUS = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");
    static final UUID OTA = UUID.fromString("0000ffa6-0000-1000-8000-00805f9b34fb");
    static final UUID VERSION = UUID.fromString("0000ffa8-0000-1000-8000-00805f9b34fb");

    static final int GAIA_VENDOR = 0x000A;
    static final int ACK = 0x8000;
    static final int SET_DATA_ENDPOINT_MODE = 0x022E;
    static final int VM_UPGRADE_CONNECT = 0x0640;
    static final int VM_UPGRADE_DISCONNECT = 0x0641;
    static final int VM_UPGRADE_CONTROL = 0x0642;
    static final int UPGRADE_START_REQ = 0x01;
    static final int UPGRADE_DATA = 0x04;
    static final int UPGRADE_ABORT_REQ = 0x07;
    static final int UPGRADE_TRANSFER_COMPLETE_RES = 0x0C;
    static final int UPGRADE_COMMIT_CFM = 0x10;
    // GAIA statuses
    static final int SUCCESS = 0, NOT_SUPPORTED = 1, INSUFFICIENT_RESOURCES = 3, INVALID_PARAMETER = 5, INCORRECT_STATE = 6;

    public final Ear left = new Ear(1, "00:02:5B:11:22:01");
    public final Ear right = new Ear(2, "00:02:5B:11:22:02");
    /** EQ preset, 1..8 (default, original, deep, 3D, HiFi, classical, vocal, rock). */
    public int eq = 1;
    /** Touch keys by [side 0 left, 1 right][gesture 0 double tap, 1 hold]: action 1..6 and enabled. */
    public final int[][] keyAction = {{2, 4}, {1, 4}};
    public final boolean[][] keyEnabled = {{true, true}, {true, true}};

    /** Both ears advertise. */
    public void inReach() {
        left.inReach();
        right.inReach();
    }

    /** Both ears go away; the app's links drop. */
    public void outOfReach() {
        left.outOfReach();
        right.outOfReach();
    }

    /** Sets each ear's link to the pair and battery, and tells the app on every link with the status notification. */
    public void setStatus(boolean leftLinked, int leftBattery, boolean rightLinked, int rightBattery) {
        left.linked = leftLinked;
        left.battery = leftBattery;
        right.linked = rightLinked;
        right.battery = rightBattery;
        left.notifyStatus();
        right.notifyStatus();
    }

    private static byte bcd(int value) {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    /** One ear: a GATT device with its own link, battery, firmware version and upload in progress. */
    public class Ear extends GattDevice {
        public final int side;
        /** Whether this ear is out of its case and linked to the pair. */
        public boolean linked = true;
        public int battery = 80;
        /** Firmware version times ten, e.g. 23 for 2.3 (sent as the byte 0x23). */
        public int version = 23;
        /** FFA6: the OTA mode the app switched on (02) or off (01). */
        public boolean otaMode;
        /** Flash free for a new image. */
        public int flashSize = 64 * 1024;
        /** The image bytes received by the running upload. */
        public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
        private boolean upgradeConnected;
        private boolean started;
        private boolean complete;

        Ear(int side, String address) {
            super("3020AA" + address.replace(":", ""), address);
            this.side = side;
            int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            addCharacteristic(GAIA_SERVICE, GAIA_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
            addCharacteristic(GAIA_SERVICE, GAIA_RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            addCharacteristic(GAIA_SERVICE, GAIA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            addCharacteristic(VENDOR_SERVICE, VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
            addCharacteristic(VENDOR_SERVICE, STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            addCharacteristic(VENDOR_SERVICE, EQ, rw);
            addCharacteristic(VENDOR_SERVICE, KEYS, rw);
            addCharacteristic(VENDOR_SERVICE, OTA, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }

        /** [connect state: 01 left, 02 right][both-ears flag: 02 both][battery L][battery R][13 45 67]. */
        byte[] status() {
            boolean both = left.linked && right.linked;
            int state = both ? side : left.linked ? 1 : right.linked ? 2 : 0;
            return new byte[]{(byte) state, (byte) (both ? 2 : 1),
                    (byte) (left.linked ? left.battery : 0), (byte) (right.linked ? right.battery : 0), 0x13, 0x45, 0x67};
        }

        void notifyStatus() {
            notify(STATUS, status());
        }

        @Override
        protected byte[] onRead(Link link, UUID characteristic) {
            if (VERSION.equals(characteristic)) {
                byte[] out = new byte[14];
                for (Ear ear : new Ear[]{left, right}) {
                    int at = ear == left ? 0 : 7;
                    out[at] = bcd(ear.version);
                    String[] parts = ear.getAddress().split(":");
                    for (int i = 0; i < 6; i++) out[at + 1 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                return out;
            }
            if (STATUS.equals(characteristic)) return status();
            if (EQ.equals(characteristic)) return new byte[]{(byte) eq};
            if (KEYS.equals(characteristic)) {
                byte[] out = new byte[8];
                for (int s = 0; s < 2; s++) {
                    out[s * 4] = (byte) ((keyEnabled[s][0] ? 1 : 0) | (keyEnabled[s][1] ? 2 : 0));
                    out[s * 4 + 1] = (byte) keyAction[s][0];
                    out[s * 4 + 2] = (byte) keyAction[s][1];
                }
                return out;
            }
            return null;
        }

        @Override
        protected int onWrite(Link link, UUID characteristic, byte[] value) {
            if (EQ.equals(characteristic)) {
                if (value.length != 1 || value[0] < 1 || value[0] > 8) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                eq = value[0];
            } else if (KEYS.equals(characteristic)) {
                // [side 01/02][gesture 01 double tap / 02 hold][action 01..06][enabled 00/01]
                if (value.length != 4 || value[0] < 1 || value[0] > 2 || value[1] < 1 || value[1] > 2 || value[2] < 1 || value[2] > 6) {
                    return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                }
                keyAction[value[0] - 1][value[1] - 1] = value[2];
                keyEnabled[value[0] - 1][value[1] - 1] = value[3] == 1;
            } else if (OTA.equals(characteristic)) {
                if (value.length != 1 || value[0] < 1 || value[0] > 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
                otaMode = value[0] == 2;
            } else if (GAIA_COMMAND.equals(characteristic)) {
                onGaiaCommand(value);
            } else if (!GAIA_DATA.equals(characteristic)) {
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
            return BluetoothGatt.GATT_SUCCESS;
        }

        /** A GAIA command: [vendor 2][command 2][payload]; answered by an acknowledgement on 1102. */
        private void onGaiaCommand(byte[] packet) {
            if (packet.length < 4) return;
            int vendor = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
            int command = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
            byte[] payload = java.util.Arrays.copyOfRange(packet, 4, packet.length);
            int status;
            if (vendor != GAIA_VENDOR) {
                status = NOT_SUPPORTED;
            } else if (command == SET_DATA_ENDPOINT_MODE) {
                status = payload.length == 1 ? SUCCESS : INVALID_PARAMETER;
            } else if (command == VM_UPGRADE_CONNECT) {
                status = otaMode ? SUCCESS : INCORRECT_STATE;
                upgradeConnected = otaMode;
            } else if (command == VM_UPGRADE_DISCONNECT) {
                status = upgradeConnected ? SUCCESS : INCORRECT_STATE;
                upgradeConnected = false;
                started = false;
            } else if (command == VM_UPGRADE_CONTROL) {
                status = upgradeConnected ? onUpgradeControl(payload) : INCORRECT_STATE;
            } else {
                status = NOT_SUPPORTED;
            }
            notify(GAIA_RESPONSE, new byte[]{(byte) (vendor >> 8), (byte) vendor,
                    (byte) ((command | ACK) >> 8), (byte) (command | ACK), (byte) status});
        }

        /** [opcode][length 2][data]. */
        private int onUpgradeControl(byte[] payload) {
            if (payload.length < 3) return INVALID_PARAMETER;
            int length = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
            if (payload.length != 3 + length) return INVALID_PARAMETER;
            switch (payload[0]) {
                case UPGRADE_START_REQ:
                    firmware.reset();
                    started = true;
                    complete = false;
                    return SUCCESS;
                case UPGRADE_DATA: // [last chunk flag][bytes]
                    if (!started || complete || length < 1) return INCORRECT_STATE;
                    if (firmware.size() + length - 1 > flashSize) return INSUFFICIENT_RESOURCES;
                    firmware.write(payload, 4, length - 1);
                    complete = payload[3] == 1;
                    return SUCCESS;
                case UPGRADE_TRANSFER_COMPLETE_RES:
                    return complete ? SUCCESS : INCORRECT_STATE;
                case UPGRADE_COMMIT_CFM: {
                    if (!complete) return INCORRECT_STATE;
                    Matcher m = Pattern.compile("spunky-(\\d)\\.(\\d)").matcher(new String(firmware.toByteArray(), StandardCharsets.ISO_8859_1));
                    if (!m.find()) return INVALID_PARAMETER;
                    version = Integer.parseInt(m.group(1)) * 10 + Integer.parseInt(m.group(2));
                    started = false;
                    complete = false;
                    return SUCCESS;
                }
                case UPGRADE_ABORT_REQ:
                    firmware.reset();
                    started = false;
                    complete = false;
                    return SUCCESS;
                default:
                    return NOT_SUPPORTED;
            }
        }
    }
}
