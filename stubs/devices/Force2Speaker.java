// Stand-in for the Force 2 speaker: advertises "Tronsmart Force 2" over BLE, is bonded and connected
// over classic Bluetooth (its audio link), and serves the speaker's GATT service 00001100-D102-... with
// write 1101 and notify 1102 (and its 2902 descriptor). It takes the "TRON" 01 09 <command> <payload>
// frames of BleForce2Constant.kt and answers each, from its state, as a notification in the same frame
// layout: FFA1 version (ASCII "x.y.z"), FFA2 battery level (0-9), FFA4 EQ mode set, FFAD EQ mode,
// FFA5 play mode set, FFAE play mode, FFA6 power off (then it is off: out of reach), FFA7 classic link
// dropped (also sent on its own when that link drops).
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Force2Speaker extends GattDevice {
    public static final String NAME = "Tronsmart Force 2";
    public static final UUID SERVICE = UUID.fromString("00001100-D102-11E1-9B23-00025B00A5A5");
    public static final UUID WRITE = UUID.fromString("00001101-D102-11E1-9B23-00025B00A5A5");
    public static final UUID NOTIFY = UUID.fromString("00001102-D102-11E1-9B23-00025B00A5A5");

    private static final byte[] HEADER = {'T', 'R', 'O', 'N', 0x01, 0x09};
    private static final int VERSION = 0xFFA1, BATTERY = 0xFFA2, SET_EQ = 0xFFA4, SET_PLAY = 0xFFA5,
            POWER_OFF = 0xFFA6, DROP_CLASSIC = 0xFFA7, EQ = 0xFFAD, PLAY = 0xFFAE;

    /** Battery level 0-9 (the app shows (level + 1) × 10 %). */
    public volatile int battery = 7;
    /** Firmware version, one digit per part. */
    public volatile String version = "1.0.5";
    /** EQ mode 0-7. */
    public volatile int eq = 2;
    /** Play mode. */
    public volatile int playMode = 0;

    public Force2Speaker() {
        super(NAME, "0A:F2:00:00:00:01");
        addCharacteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** Switched on beside the phone: advertising, and bonded and connected over classic Bluetooth. */
    @Override
    public void inReach() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setConnected(true);
        super.inReach();
    }

    /** Out of range or off: no advertising, the GATT and classic links dropped (it stays bonded). */
    @Override
    public void outOfReach() {
        super.outOfReach();
        shadowOf(device).setConnected(false);
    }

    /** Its classic link drops (it stays in reach over BLE): it reports FFA7. */
    public void dropClassicLink() {
        shadowOf(device).setConnected(false);
        notify(NOTIFY, frame(DROP_CLASSIC, (byte) 0));
    }

    @Override
    protected int onWrite(Link link, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        byte[] answer = answer(value);
        if (answer != null) notify(NOTIFY, answer);
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    protected byte[] onRead(Link link, UUID characteristic) {
        return null;
    }

    /** The answer to one written frame, computed from the state; null for a frame it does not take. */
    private byte[] answer(byte[] frame) {
        if (frame.length < HEADER.length + 3 || !Arrays.equals(Arrays.copyOf(frame, HEADER.length), HEADER)) {
            return null;
        }
        int command = (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF);
        int value = frame[8] & 0xFF;
        switch (command) {
            case VERSION: return frame(command, version.getBytes(StandardCharsets.US_ASCII));
            case BATTERY: return frame(command, (byte) battery);
            case SET_EQ: eq = value; return frame(command, (byte) eq);
            case EQ: return frame(command, (byte) eq);
            case SET_PLAY: playMode = value; return frame(command, (byte) playMode);
            case PLAY: return frame(command, (byte) playMode);
            case POWER_OFF:
                main.post(this::outOfReach); // after the answer has gone out
                return frame(command, (byte) 0);
            case DROP_CLASSIC:
                shadowOf(device).setConnected(false);
                return frame(command, (byte) 0);
            default: return null;
        }
    }

    private static byte[] frame(int command, byte... payload) {
        byte[] out = Arrays.copyOf(HEADER, HEADER.length + 2 + payload.length);
        out[HEADER.length] = (byte) (command >> 8);
        out[HEADER.length + 1] = (byte) command;
        System.arraycopy(payload, 0, out, HEADER.length + 2, payload.length);
        return out;
    }
}
