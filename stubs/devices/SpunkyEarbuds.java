// Stand-in for the Spunky Beat earbuds (advertised names contain "3020AA"): two simulated GATT devices,
// the left and the right ear, each "3020AA" + its own MAC in hex. Each ear serves the GAIA service
// (1101 commands, 1102 answers, 1103 data) and the vendor service FF00 (FFA8 versions, FFA5 status,
// FFA2 EQ, FFA4 touch keys, FFA6 OTA flag) from the pair's state, and takes a firmware upload
// (VM upgrade over GAIA) chunk by chunk; the new version takes effect when the upload is committed.
package devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class SpunkyEarbuds {

    static final UUID KEYS = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
    static final UUID STATUS = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");
    static final UUID OTA = UUID.fromString("0000ffa6-0000-1000-8000-00805f9b34fb");
    static final UUID VERSION = UUID.fromString("0000ffa8-0000-1000-8000-00805f9b34fb");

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
    public class Ear extends GaiaGattDevice {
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

        Ear(int side, String address) {
            super("3020AA" + address.replace(":", ""), address);
            this.side = side;
            int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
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

        /** The one other GAIA command an ear takes: 0x022E data endpoint mode (one byte). */
        @Override
        protected byte[] answer(int command, byte[] in) {
            return status(command != SET_DATA_ENDPOINT_MODE ? NOT_SUPPORTED : in.length == 1 ? SUCCESS : INVALID_PARAMETER);
        }

        /** The upload opens only in the OTA mode the app turned on (FFA6 = 02); a refusal closes one open. */
        @Override
        protected int upgradeConnect() {
            upgradeConnected = otaMode;
            return otaMode ? SUCCESS : INCORRECT_STATE;
        }

        /** Refused with no upload open; the last chunk's flag stays. */
        @Override
        protected int upgradeDisconnect() {
            int status = upgradeConnected ? SUCCESS : INCORRECT_STATE;
            upgradeConnected = started = false;
            return status;
        }

        /** No step while the upload is not open. */
        @Override
        protected int upgradeControl(byte[] in) {
            return upgradeConnected ? super.upgradeControl(in) : INCORRECT_STATE;
        }

        @Override
        protected boolean fits(int size) {
            return size <= flashSize;
        }

        /** The image must carry its version as "spunky-x.y". */
        @Override
        protected int commit() {
            if (!complete) return INCORRECT_STATE;
            String v = imageVersion("spunky-(\\d\\.\\d)");
            if (v == null) return INVALID_PARAMETER;
            version = Integer.parseInt(v.replace(".", ""));
            started = complete = false;
            return SUCCESS;
        }
    }
}
