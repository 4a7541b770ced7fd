// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the one BLE central: adapter, LE scan with a timeout, GATT links by device, and read, write
// and notify on them. init(Application) must run first (App does it).
package com.renletra.tronsmart.ble.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.renletra.tronsmart.ble.fastble.bluetooth.BleBluetooth;
import com.renletra.tronsmart.ble.fastble.callback.BleGattCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleNotifyCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleReadCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback;
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback;
import com.renletra.tronsmart.ble.fastble.data.BleDevice;
import com.renletra.tronsmart.ble.fastble.exception.BleException;
import com.renletra.tronsmart.ble.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, BleBluetooth> links = new ConcurrentHashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BleScanCallback scanCallback;
    private ScanCallback leCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) adapter.enable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    // ---- scan ----

    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> results = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                BleDevice device = new BleDevice(result.getDevice(), name);
                main.post(() -> {
                    if (scanCallback != callback || !seen.add(device.getMac())) return;
                    results.add(device);
                    callback.onScanning(device);
                });
            }
        };
        scanCallback = callback;
        scanResults = results;
        scanner.startScan(leCallback);
        callback.onScanStarted(true);
        if (scanRule.getScanTimeOut() > 0) main.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    /** Stops a running scan; its callback then gets onScanFinished. */
    public void cancelScan() {
        BleScanCallback callback = scanCallback;
        if (callback == null) return;
        main.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(leCallback);
        List<BleDevice> results = scanResults;
        scanCallback = null;
        leCallback = null;
        scanResults = null;
        callback.onScanFinished(results);
    }

    // ---- links ----

    public void connect(String mac, BleGattCallback callback) {
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            callback.onConnectFail(null, new BleException(BleException.ERROR_CODE_OTHER, "no adapter or bad address " + mac));
            return;
        }
        connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        BleBluetooth old = links.get(bleDevice.getMac());
        if (old != null) old.disconnect();
        BleBluetooth link = new BleBluetooth(bleDevice);
        links.put(bleDevice.getMac(), link);
        link.connect(context, callback);
    }

    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleDevice == null ? null : links.get(bleDevice.getMac());
    }

    /** Called by a link once it is closed. */
    public void removeBleBluetooth(BleBluetooth link) {
        links.remove(link.getDevice().getMac(), link);
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth link = getBleBluetooth(bleDevice);
        return link == null ? null : link.getBluetoothGatt();
    }

    public boolean isConnected(BleDevice bleDevice) {
        BleBluetooth link = getBleBluetooth(bleDevice);
        return link != null && link.isConnected();
    }

    public void disconnect(BleDevice bleDevice) {
        BleBluetooth link = getBleBluetooth(bleDevice);
        if (link != null) link.disconnect();
    }

    public void disconnectAllDevice() {
        for (BleBluetooth link : new ArrayList<>(links.values())) link.disconnect();
    }

    // ---- characteristic operations ----

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "device not connected");
    }

    /**
     * The whole array goes out in one characteristic write here, and its callback fires once with
     * current and total both 1; FastBle by default splits data longer than 20 bytes into packets
     * and reports each one.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        BleBluetooth link = getBleBluetooth(bleDevice);
        if (link == null) callback.onWriteFailure(notConnected());
        else link.write(uuidService, uuidWrite, data, callback);
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        BleBluetooth link = getBleBluetooth(bleDevice);
        if (link == null) callback.onReadFailure(notConnected());
        else link.read(uuidService, uuidRead, callback);
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        BleBluetooth link = getBleBluetooth(bleDevice);
        if (link == null) callback.onNotifyFailure(notConnected());
        else link.notify(uuidService, uuidNotify, callback);
    }
}
