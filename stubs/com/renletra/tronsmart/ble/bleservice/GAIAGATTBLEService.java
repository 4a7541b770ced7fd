// Stand-in for the GAIA Control sample's GAIAGATTBLEService: a bound Android service that holds
// one GATT link to the earbuds, carries GAIA packets over the GAIA GATT service, reads and writes
// the vendor service for the device managers, and uploads firmware.
package com.renletra.tronsmart.ble.bleservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.qualcomm.qti.libraries.gaia.GaiaException;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import core.gaia.library.protocol.packets.model.GaiaPacket;

public class GAIAGATTBLEService extends Service implements BluetoothService {

    public static final String PREFERENCES_FILE = "GaiaControlPreferences";
    public static final String BLUETOOTH_ADDRESS_KEY = "Device Bluetooth address";

    // Message.what
    public static final int CONNECTION_STATE_HAS_CHANGED = 0;
    public static final int DEVICE_BOND_STATE_HAS_CHANGED = 1;
    public static final int GAIA_PACKET = 3;
    public static final int GAIA_READY = 4;
    public static final int GATT_MESSAGE = 6;
    public static final int UPGRADE_MESSAGE = 7;
    // Message.arg1 of GATT_MESSAGE
    public static final int RWCP_SUPPORTED = 6;
    public static final int RWCP_ENABLED = 7;
    public static final int TRANSFER_FAILED = 8;
    public static final int MTU_UPDATED = 10;
    public static final int GATT_STATE = 11;
    // obj of GATT_STATE
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_READY = 9;
    // Message.arg1 of UPGRADE_MESSAGE
    public static final int UPGRADE_FINISHED = 0;
    public static final int UPGRADE_REQUEST_CONFIRMATION = 1;
    public static final int UPGRADE_ERROR = 3;
    public static final int UPGRADE_UPLOAD_PROGRESS = 4;
    // confirmation types
    public static final int TRANSFER_COMPLETE = 1;
    public static final int COMMIT = 2;

    static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    static final UUID GAIA_DATA = UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int VENDOR = 0x000A;
    static final int SET_DATA_ENDPOINT_MODE = 0x022E;
    static final int VM_UPGRADE_CONNECT = 0x0640;
    static final int VM_UPGRADE_DISCONNECT = 0x0641;
    static final int VM_UPGRADE_CONTROL = 0x0642;
    // first byte of a VM_UPGRADE_CONTROL payload, then a 2-byte length, then the data
    static final int UPGRADE_START_REQ = 0x01;
    static final int UPGRADE_DATA = 0x04;
    static final int UPGRADE_ABORT_REQ = 0x07;
    static final int UPGRADE_TRANSFER_COMPLETE_RES = 0x0C;
    static final int UPGRADE_COMMIT_CFM = 0x10;

    private enum Step { CONNECT, START, DATA, TRANSFER_COMPLETE, COMMIT }

    public class LocalBinder extends Binder {
        public GAIAGATTBLEService getService() {
            return GAIAGATTBLEService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<UUID, GattResult> notifications = new HashMap<>();
    private final ArrayDeque<Operation> operations = new ArrayDeque<>();
    private Operation current;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private boolean connected;
    private boolean ready;
    private int mtu = 23;
    private boolean isDouble;

    private boolean upgradeEnabled;
    private boolean upgrading;
    private Step step;
    private byte[] firmware;
    private int offset;
    private int chunk;

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && changed != null && device.getAddress().equals(changed.getAddress())) {
                post(DEVICE_BOND_STATE_HAS_CHANGED, 0,
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        connectToSavedDevice();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectToSavedDevice();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(bondReceiver);
        closeGatt();
        super.onDestroy();
    }

    /** Connects to the address the scan screen saved, unless already linked to it. */
    private void connectToSavedDevice() {
        String address = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE).getString(BLUETOOTH_ADDRESS_KEY, null);
        if (address == null) return;
        if (gatt != null && device != null && address.equalsIgnoreCase(device.getAddress())) return;
        connectToDevice(address);
    }

    // ---- link ----

    @Override
    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
        if (ready) handler.obtainMessage(GAIA_READY).sendToTarget();
    }

    @Override
    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    @Override
    public boolean connectToDevice(String address) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return false;
        closeGatt();
        device = adapter.getRemoteDevice(address);
        gatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(this, false, gattCallback);
        return gatt != null;
    }

    @Override
    public boolean reconnectToDevice() {
        return device != null && connectToDevice(device.getAddress());
    }

    @Override
    public void disconnectDevice() {
        boolean wasConnected = connected;
        closeGatt();
        if (wasConnected) {
            post(CONNECTION_STATE_HAS_CHANGED, 0, BluetoothProfile.STATE_DISCONNECTED);
            post(GATT_MESSAGE, GATT_STATE, STATE_DISCONNECTED);
        }
    }

    /** Keeps the device, so screens can still read its name after a disconnect. */
    private synchronized void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
        connected = false;
        ready = false;
        operations.clear();
        current = null;
        notifications.clear();
        if (upgrading) failUpgrade(-1, "connection closed");
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean setMtuSize(int size) {
        return gatt != null && gatt.requestMtu(size);
    }

    /** Asks the device to switch its data endpoint mode; the answer arrives as GATT_MESSAGE/RWCP_ENABLED. */
    public boolean enableRWCP(boolean enabled) {
        return sendGAIAPacket(new GaiaPacket(VENDOR, SET_DATA_ENDPOINT_MODE, new byte[]{(byte) (enabled ? 1 : 0)}).getBytes());
    }

    @Override
    public void setDouble(boolean isDouble) {
        this.isDouble = isDouble;
    }

    @Override
    public boolean isDouble() {
        return isDouble;
    }

    private void post(int what, int arg1, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    // ---- GATT operations, one at a time ----

    private static class Operation {
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;
        final boolean descriptor;
        final GattResult result;

        Operation(BluetoothGattCharacteristic characteristic, byte[] value, boolean descriptor, GattResult result) {
            this.characteristic = characteristic;
            this.value = value;
            this.descriptor = descriptor;
            this.result = result;
        }
    }

    private BluetoothGattCharacteristic find(String service, String characteristic) {
        return find(UUID.fromString(service), UUID.fromString(characteristic));
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGatt g = gatt;
        BluetoothGattService s = g == null || !connected ? null : g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private synchronized void enqueue(Operation operation) {
        operations.add(operation);
        if (current == null) next();
    }

    private synchronized void next() {
        while ((current = operations.poll()) != null) {
            if (start(current)) return;
            if (current.result != null) current.result.onResult(false, null);
        }
    }

    private boolean start(Operation op) {
        BluetoothGatt g = gatt;
        if (g == null) return false;
        if (op.descriptor) {
            BluetoothGattDescriptor d = op.characteristic.getDescriptor(CLIENT_CONFIG);
            if (d == null || !g.setCharacteristicNotification(op.characteristic, true)) return false;
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(d);
        }
        if (op.value == null) return g.readCharacteristic(op.characteristic);
        op.characteristic.setValue(op.value);
        return g.writeCharacteristic(op.characteristic);
    }

    private void complete(boolean success, byte[] value) {
        Operation done;
        synchronized (this) {
            done = current;
            current = null;
        }
        if (done != null && done.result != null) done.result.onResult(success, value);
        synchronized (this) {
            if (current == null) next();
        }
    }

    @Override
    public boolean read(String serviceUuid, String characteristicUuid, GattResult result) {
        BluetoothGattCharacteristic c = find(serviceUuid, characteristicUuid);
        if (c == null) return false;
        enqueue(new Operation(c, null, false, result));
        return true;
    }

    @Override
    public boolean write(String serviceUuid, String characteristicUuid, byte[] value, GattResult result) {
        BluetoothGattCharacteristic c = find(serviceUuid, characteristicUuid);
        if (c == null) return false;
        enqueue(new Operation(c, value, false, result));
        return true;
    }

    @Override
    public boolean notify(String serviceUuid, String characteristicUuid, final GattResult result) {
        final BluetoothGattCharacteristic c = find(serviceUuid, characteristicUuid);
        if (c == null) return false;
        synchronized (this) {
            notifications.put(c.getUuid(), result);
        }
        enqueue(new Operation(c, null, true, (success, value) -> {
            if (!success) {
                synchronized (GAIAGATTBLEService.this) {
                    notifications.remove(c.getUuid());
                }
                result.onResult(false, null);
            }
        }));
        return true;
    }

    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        BluetoothGattCharacteristic c = ready ? find(GAIA_SERVICE, GAIA_COMMAND) : null;
        if (c == null) return false;
        enqueue(new Operation(c, packet, false, null));
        return true;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                post(CONNECTION_STATE_HAS_CHANGED, 0, BluetoothProfile.STATE_CONNECTED);
                post(GATT_MESSAGE, GATT_STATE, STATE_CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = connected;
                closeGatt();
                post(CONNECTION_STATE_HAS_CHANGED, 0, BluetoothProfile.STATE_DISCONNECTED);
                post(GATT_MESSAGE, GATT_STATE, wasConnected ? STATE_DISCONNECTED : STATE_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCharacteristic response = find(GAIA_SERVICE, GAIA_RESPONSE);
            if (status != BluetoothGatt.GATT_SUCCESS || response == null) {
                closeGatt();
                post(GATT_MESSAGE, GATT_STATE, STATE_FAILED);
                return;
            }
            post(GATT_MESSAGE, RWCP_SUPPORTED, find(GAIA_SERVICE, GAIA_DATA) != null);
            synchronized (GAIAGATTBLEService.this) {
                notifications.put(GAIA_RESPONSE, (success, value) -> onGaiaPacket(value));
            }
            enqueue(new Operation(response, null, true, (success, value) -> {
                if (!success) {
                    post(GATT_MESSAGE, GATT_STATE, STATE_FAILED);
                    return;
                }
                ready = true;
                post(GAIA_READY, 0, null);
                post(GATT_MESSAGE, GATT_STATE, STATE_READY);
            }));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            GattResult listener;
            synchronized (GAIAGATTBLEService.this) {
                listener = notifications.get(c.getUuid());
            }
            if (listener != null) listener.onResult(true, c.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete(status == BluetoothGatt.GATT_SUCCESS, c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete(status == BluetoothGatt.GATT_SUCCESS, c.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            complete(status == BluetoothGatt.GATT_SUCCESS, null);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int size, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = size;
            post(GATT_MESSAGE, MTU_UPDATED, size);
        }
    };

    /** Packets of the upload and of the endpoint mode stay here; all others go to the screens. */
    private void onGaiaPacket(byte[] bytes) {
        GaiaPacket packet;
        try {
            packet = new GaiaPacket(bytes);
        } catch (GaiaException e) {
            return;
        }
        int command = packet.getCommandId();
        if (packet.isAcknowledgement() && command == SET_DATA_ENDPOINT_MODE) {
            post(GATT_MESSAGE, RWCP_ENABLED, packet.getStatus() == 0 && packet.getPayload().length > 0);
        } else if (packet.isAcknowledgement() && (command == VM_UPGRADE_CONNECT || command == VM_UPGRADE_CONTROL)) {
            onUpgradeAcknowledgement(packet.getStatus());
        } else if (!(packet.isAcknowledgement() && command == VM_UPGRADE_DISCONNECT)) {
            post(GAIA_PACKET, 0, bytes);
        }
    }

    // ---- firmware upload ----

    @Override
    public void enableUpgrade(boolean enabled) {
        upgradeEnabled = enabled;
    }

    @Override
    public boolean isUpgrading() {
        return upgrading;
    }

    @Override
    public void startUpgrade(File file) {
        if (upgrading) return;
        if (!upgradeEnabled || !ready) {
            post(UPGRADE_MESSAGE, UPGRADE_ERROR, new UpgradeError(-1, "upgrade not enabled or device not ready"));
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            firmware = Arrays.copyOf(data, read);
        } catch (IOException e) {
            post(UPGRADE_MESSAGE, UPGRADE_ERROR, new UpgradeError(-1, "cannot read " + file.getName()));
            return;
        }
        // ATT header 3, GAIA header 4, control header 3, last-chunk flag 1
        chunk = Math.max(1, mtu - 11);
        offset = 0;
        upgrading = true;
        step = Step.CONNECT;
        sendUpgrade(VM_UPGRADE_CONNECT, null);
    }

    @Override
    public void abortUpgrade() {
        if (!upgrading) return;
        upgrading = false;
        sendControl(UPGRADE_ABORT_REQ, new byte[0]);
        sendUpgrade(VM_UPGRADE_DISCONNECT, null);
    }

    @Override
    public void sendConfirmation(int type, boolean confirmation) {
        if (!upgrading) return;
        if (!confirmation) {
            abortUpgrade();
        } else if (type == TRANSFER_COMPLETE && step == Step.TRANSFER_COMPLETE) {
            sendControl(UPGRADE_TRANSFER_COMPLETE_RES, new byte[]{0});
        } else if (type == COMMIT && step == Step.COMMIT) {
            sendControl(UPGRADE_COMMIT_CFM, new byte[]{0});
        }
    }

    /**
     * Here every successful acknowledgement of the phone's own connect or control command moves
     * the upload one step on, and the next chunk is pushed straight away. In the VM upgrade
     * library the steps instead follow upgrade messages the device itself sends, such as its
     * requests for the next run of data bytes and its transfer-complete and commit requests, so
     * the order and timing of chunks and confirmations differ from this stub.
     */
    private void onUpgradeAcknowledgement(int status) {
        if (!upgrading) return;
        if (status != 0) {
            failUpgrade(status, "device refused the upgrade (status " + status + ")");
            return;
        }
        switch (step) {
            case CONNECT:
                step = Step.START;
                sendControl(UPGRADE_START_REQ, new byte[0]);
                break;
            case START:
                step = Step.DATA;
                sendChunk();
                break;
            case DATA:
                offset = Math.min(firmware.length, offset + chunk);
                post(UPGRADE_MESSAGE, UPGRADE_UPLOAD_PROGRESS, firmware.length == 0 ? 100.0 : offset * 100.0 / firmware.length);
                if (offset < firmware.length) {
                    sendChunk();
                } else {
                    step = Step.TRANSFER_COMPLETE;
                    post(UPGRADE_MESSAGE, UPGRADE_REQUEST_CONFIRMATION, TRANSFER_COMPLETE);
                }
                break;
            case TRANSFER_COMPLETE:
                step = Step.COMMIT;
                post(UPGRADE_MESSAGE, UPGRADE_REQUEST_CONFIRMATION, COMMIT);
                break;
            case COMMIT:
                upgrading = false;
                firmware = null;
                sendUpgrade(VM_UPGRADE_DISCONNECT, null);
                post(UPGRADE_MESSAGE, UPGRADE_FINISHED, null);
                break;
        }
    }

    private void sendChunk() {
        int length = Math.min(chunk, firmware.length - offset);
        byte[] data = new byte[length + 1];
        data[0] = (byte) (offset + length >= firmware.length ? 1 : 0);
        System.arraycopy(firmware, offset, data, 1, length);
        sendControl(UPGRADE_DATA, data);
    }

    private void sendControl(int opcode, byte[] data) {
        byte[] payload = new byte[data.length + 3];
        payload[0] = (byte) opcode;
        payload[1] = (byte) (data.length >> 8);
        payload[2] = (byte) data.length;
        System.arraycopy(data, 0, payload, 3, data.length);
        sendUpgrade(VM_UPGRADE_CONTROL, payload);
    }

    private void sendUpgrade(int command, byte[] payload) {
        if (!sendGAIAPacket(new GaiaPacket(VENDOR, command, payload).getBytes()) && upgrading) {
            post(GATT_MESSAGE, TRANSFER_FAILED, null);
            failUpgrade(-1, "cannot send to the device");
        }
    }

    private void failUpgrade(int status, String text) {
        upgrading = false;
        firmware = null;
        post(UPGRADE_MESSAGE, UPGRADE_ERROR, new UpgradeError(status, text));
    }
}
