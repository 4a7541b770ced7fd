// Stand-in for the GAIA Control sample's BluetoothService interface (the GAIA-over-GATT service
// that screens bind); implemented by GAIAGATTBLEService.
package com.renletra.tronsmart.ble.upgrade.service;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.io.File;

/**
 * The bound Bluetooth service as screens, fragments and device managers see it. Messages go to
 * every added Handler: what 0 connection state, 1 bond state, 3 GAIA packet (obj byte[]),
 * 4 GAIA ready, 6 GATT message (arg1: 6 RWCP supported, 7 RWCP enabled, 8 transfer failed,
 * 10 MTU, 11 link state: 9 ready, 2 connected, 0 disconnected, 3 failed),
 * 7 upgrade message (arg1: 0 finished, 1 confirmation wanted (obj Integer type),
 * 3 error (obj UpgradeError), 4 progress (obj Double percent)).
 */
public interface BluetoothService {

    /** Result of a read, a write or one notification on a characteristic. */
    interface GattResult {
        void onResult(boolean success, byte[] value);
    }

    void addHandler(Handler handler);

    void removeHandler(Handler handler);

    boolean connectToDevice(String address);

    boolean reconnectToDevice();

    void disconnectDevice();

    BluetoothDevice getDevice();

    boolean sendGAIAPacket(byte[] packet);

    boolean read(String serviceUuid, String characteristicUuid, GattResult result);

    boolean write(String serviceUuid, String characteristicUuid, byte[] value, GattResult result);

    boolean notify(String serviceUuid, String characteristicUuid, GattResult result);

    void setDouble(boolean isDouble);

    boolean isDouble();

    void enableUpgrade(boolean enabled);

    boolean isUpgrading();

    void startUpgrade(File file);

    void abortUpgrade();

    void sendConfirmation(int type, boolean confirmation);
}
