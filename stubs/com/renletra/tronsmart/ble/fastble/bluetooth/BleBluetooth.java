// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the GATT link to one device, with its pending read, write and notify callbacks.
package com.renletra.tronsmart.ble.fastble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renletra.tronsmart.ble.fastble.BleManager;
import com.renletra.tronsmart.ble.fastble.callback.BleGattCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleNotifyCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleReadCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback;
import com.renletra.tronsmart.ble.fastble.data.BleDevice;
import com.renletra.tronsmart.ble.fastble.exception.BleException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleBluetooth {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleDevice bleDevice;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These pending callbacks have no operate timeout here: one whose GATT callback never arrives
     * stays in its map, while FastBle fails the operation with a timeout exception after its
     * operate timeout.
     */
    private final Map<UUID, BleWriteCallback> writes = new ConcurrentHashMap<>();
    private final Map<UUID, BleReadCallback> reads = new ConcurrentHashMap<>();
    private final Map<UUID, BleNotifyCallback> notifies = new ConcurrentHashMap<>();
    private BleGattCallback gattCallback;
    private BluetoothGatt gatt;
    private volatile boolean connected;

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * No timer runs on the connect in this stub; FastBle fails a connect that neither comes up nor
     * fails within its connect timeout.
     */
    public void connect(Context context, BleGattCallback callback) {
        gattCallback = callback;
        callback.onStartConnect();
        BluetoothDevice device = bleDevice.getDevice();
        gatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(context, false, coreCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, coreCallback);
        if (gatt == null) fail(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt refused"));
    }

    /** Closes the link at once and reports it as an active disconnect if it was up. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        boolean wasConnected = connected;
        close();
        if (wasConnected) {
            main.post(() -> gattCallback.onDisConnected(true, bleDevice, g, BluetoothGatt.GATT_SUCCESS));
        }
    }

    private void close() {
        connected = false;
        BleManager.getInstance().removeBleBluetooth(this);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void fail(BleException exception) {
        close();
        main.post(() -> gattCallback.onConnectFail(bleDevice, exception));
    }

    private BluetoothGattCharacteristic find(String service, String characteristic) {
        BluetoothGattService s = gatt == null || !connected ? null : gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    private static BleException error(String what) {
        return new BleException(BleException.ERROR_CODE_OTHER, what);
    }

    public void write(String service, String characteristic, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        if (c == null) {
            main.post(() -> callback.onWriteFailure(error("characteristic not found")));
            return;
        }
        writes.put(c.getUuid(), callback);
        c.setValue(data);
        if (!gatt.writeCharacteristic(c)) {
            writes.remove(c.getUuid());
            main.post(() -> callback.onWriteFailure(error("write refused")));
        }
    }

    public void read(String service, String characteristic, BleReadCallback callback) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        if (c == null) {
            main.post(() -> callback.onReadFailure(error("characteristic not found")));
            return;
        }
        reads.put(c.getUuid(), callback);
        if (!gatt.readCharacteristic(c)) {
            reads.remove(c.getUuid());
            main.post(() -> callback.onReadFailure(error("read refused")));
        }
    }

    public void notify(String service, String characteristic, BleNotifyCallback callback) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        if (d == null || !gatt.setCharacteristicNotification(c, true)) {
            main.post(() -> callback.onNotifyFailure(error("notification not available")));
            return;
        }
        notifies.put(c.getUuid(), callback);
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(d)) {
            notifies.remove(c.getUuid());
            main.post(() -> callback.onNotifyFailure(error("descriptor write refused")));
        }
    }

    private final BluetoothGattCallback coreCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    close();
                    main.post(() -> gattCallback.onDisConnected(false, bleDevice, g, status));
                } else {
                    fail(new BleException(BleException.ERROR_CODE_GATT, "connect failed, status " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "service discovery failed, status " + status));
                return;
            }
            connected = true;
            main.post(() -> gattCallback.onConnectSuccess(bleDevice, g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BleWriteCallback callback = writes.remove(c.getUuid());
            if (callback == null) return;
            byte[] value = c.getValue();
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onWriteSuccess(1, 1, value);
                else callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write status " + status));
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            BleReadCallback callback = reads.remove(c.getUuid());
            if (callback == null) return;
            byte[] value = c.getValue();
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onReadSuccess(value);
                else callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "read status " + status));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BleNotifyCallback callback = notifies.get(d.getCharacteristic().getUuid());
            if (callback == null) return;
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) callback.onNotifySuccess();
                else callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor status " + status));
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            BleNotifyCallback callback = notifies.get(c.getUuid());
            if (callback == null) return;
            byte[] value = c.getValue();
            main.post(() -> callback.onCharacteristicChanged(value));
        }
    };
}
