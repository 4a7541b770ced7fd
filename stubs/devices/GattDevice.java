// The GATT plumbing every Bluetooth LE device stand-in shares (no product of its own): one simulated
// device with a name and an address that the app finds by an LE scan and reaches over GATT, through
// Robolectric's shadows only. A subclass stands in for one product and implements just its protocol:
// the services it serves (addCharacteristic), each write (onWrite), each read (onRead), and its
// notifications (notify). Every answer reaches the app through its own GATT callback, posted on the
// main looper, as a real link would deliver it.
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public abstract class GattDevice {

    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Status of a link lost (supervision timeout) and of a connection attempt that found no device. */
    public static final int LINK_LOST = 8;
    public static final int CONNECT_FAILED = 133;
    /** How long a connection attempt to a device out of reach takes to fail. */
    public static final long CONNECT_TIMEOUT_MS = 10_000;

    public final BluetoothDevice device;
    protected final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattService> services = new ConcurrentHashMap<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private ScanResult advertisement;
    private volatile boolean inReach;

    /** One GATT connection of the app to this device: the app's callback and what it asked to be notified of. */
    protected final class Link {
        public final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
        public volatile int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        boolean open() {
            return !shadowOf(gatt).isClosed();
        }
    }

    protected GattDevice(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public boolean isInReach() {
        return inReach;
    }

    /** Whether the app holds an open GATT link to this device. */
    public boolean isLinked() {
        for (Link link : links) if (link.open()) return true;
        return false;
    }

    /**
     * Adds a characteristic (and its service, the first time) to what this device serves. A characteristic
     * that notifies or indicates gets its 2902 descriptor; a readable one an empty value, so the shadow
     * delivers each read (the answer comes from onRead).
     */
    protected BluetoothGattCharacteristic addCharacteristic(UUID service, UUID uuid, int properties) {
        BluetoothGattService s = services.computeIfAbsent(service,
                u -> new BluetoothGattService(u, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(new byte[0]);
        s.addCharacteristic(c);
        return c;
    }

    /** Starts advertising: an LE scan started from now on finds it, with its name in the scan record. */
    public void inReach() {
        inReach = true;
        BluetoothLeScanner scanner = scanner();
        if (advertisement == null) {
            byte[] name = getName().getBytes(StandardCharsets.UTF_8);
            byte[] record = new byte[name.length + 5];
            record[0] = 2; // flags: LE general discoverable, no BR/EDR
            record[1] = 0x01;
            record[2] = 0x06;
            record[3] = (byte) (name.length + 1);
            record[4] = 0x09; // complete local name
            System.arraycopy(name, 0, record, 5, name.length);
            advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        }
        shadowOf(scanner).addScanResult(advertisement);
    }

    /** The adapter's one LE scanner, which it makes only while Bluetooth is on: with Bluetooth off, made now. */
    private static BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean always = adapter.isBleScanAlwaysAvailable();
        shadowOf(adapter).setBleScanAlwaysAvailable(true);
        try {
            return adapter.getBluetoothLeScanner();
        } finally {
            shadowOf(adapter).setBleScanAlwaysAvailable(always);
        }
    }

    /** Stops advertising and drops every link it holds: the app hears of each through its callback. */
    public void outOfReach() {
        inReach = false;
        if (advertisement != null) { // the shadow scanner has no call that takes a result back
            Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner()), "scanResults");
            results.remove(advertisement);
        }
        for (Link link : links) drop(link, LINK_LOST);
    }

    private void drop(Link link, int status) {
        links.remove(link);
        shadowOf(device).setConnected(false);
        main.post(() -> {
            if (link.open()) link.app.onConnectionStateChange(link.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        for (BluetoothGattService s : services.values()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getDescriptor(CLIENT_CONFIG) != null) shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setGattCallback(new Wrapper(link));
        links.add(link);
        if (!inReach) {
            main.postDelayed(() -> drop(link, CONNECT_FAILED), CONNECT_TIMEOUT_MS);
            return;
        }
        shadowOf(device).setConnected(true);
        main.post(() -> {
            if (link.open()) link.app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
        onConnected(link);
    }

    /** Sends a notification of a characteristic to every link that enabled it. */
    protected void notify(UUID characteristic, byte[] value) {
        byte[] copy = value.clone();
        for (Link link : links) {
            if (!link.notifying.contains(characteristic)) continue;
            main.post(() -> {
                BluetoothGattCharacteristic c = characteristic(characteristic);
                if (!link.open() || c == null) return;
                c.setValue(copy);
                link.app.onCharacteristicChanged(link.gatt, c, copy);
            });
        }
    }

    protected BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : services.values()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) return c;
        }
        return null;
    }

    /** A link came up (the app is told it is connected right after). */
    protected void onConnected(Link link) {
    }

    /** The app wrote a characteristic; the answer's status (GATT_SUCCESS or an error). */
    protected abstract int onWrite(Link link, UUID characteristic, byte[] value);

    /** The app reads a characteristic: its value now, or null to refuse the read. */
    protected abstract byte[] onRead(Link link, UUID characteristic);

    /** Sees each call the shadow makes inline from the app's request, and answers it posted on the main looper. */
    private final class Wrapper extends BluetoothGattCallback {
        private final Link link;

        Wrapper(Link link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> link.app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> link.app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            main.post(() -> {
                if (!link.open()) return;
                int answer = onWrite(link, c.getUuid(), value);
                link.app.onCharacteristicWrite(gatt, c, answer);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            main.post(() -> {
                if (!link.open()) return;
                byte[] value = onRead(link, c.getUuid());
                if (value == null) {
                    link.app.onCharacteristicRead(gatt, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
                    return;
                }
                c.setValue(value);
                link.app.onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(gatt, c, c.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            UUID c = d.getCharacteristic().getUuid();
            if (CLIENT_CONFIG.equals(d.getUuid())) {
                if (value != null && !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) link.notifying.add(c);
                else link.notifying.remove(c);
            }
            main.post(() -> link.app.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            link.mtu = mtu;
            main.post(() -> link.app.onMtuChanged(gatt, mtu, status));
        }
    }
}
