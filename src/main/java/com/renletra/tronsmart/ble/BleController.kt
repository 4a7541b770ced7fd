/*
 * Wraps Bluetooth access in one shared controller that has two paths. Classic discovery and
 * bonding run directly on the BluetoothAdapter, and their results come back as broadcasts to a
 * BluetoothStateReceiver that the caller registers and later unregisters. BLE scan, connect, read,
 * write and notify go through BleManager. A successful BLE connection stores the device in
 * connectBle and posts ConnectEvent(1) on EventBus, while a failure or disconnect posts
 * ConnectEvent(2). The write and notify overloads without a device, isConnect, getGatt and
 * getUUIDString all act on connectBle, so they need a connect to have succeeded first and no
 * disconnect to have cleared it since.
 */
package com.renletra.tronsmart.ble

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import com.renletra.tronsmart.ble.BluetoothStateReceiver
import com.renletra.tronsmart.ble.ConnectedDeviceFinder
import com.renletra.tronsmart.utils.log.Logger

import com.renletra.tronsmart.App
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.fastble.BleManager
import com.renletra.tronsmart.ble.fastble.bluetooth.BleBluetooth
import com.renletra.tronsmart.ble.fastble.callback.BleGattCallback
import com.renletra.tronsmart.ble.fastble.callback.BleNotifyCallback
import com.renletra.tronsmart.ble.fastble.callback.BleReadCallback
import com.renletra.tronsmart.ble.fastble.callback.BleScanCallback
import com.renletra.tronsmart.ble.fastble.callback.BleWriteCallback
import com.renletra.tronsmart.ble.fastble.data.BleDevice
import com.renletra.tronsmart.ble.fastble.exception.BleException
import com.renletra.tronsmart.ble.fastble.scan.BleScanRuleConfig

import org.greenrobot.eventbus.EventBus

import java.util.UUID

/**
 * The constructor is private, so code outside the class reaches the controller only through the
 * SingletonInstance holder, by way of instance or getInstance().
 */
class BleController private constructor() {
    val TAG = "BleController"
    /**
     * Cached classic device from ConnectedDeviceFinder; connectDevice() fills it lazily and
     * checkConnectDevice() overwrites it.
     */
    private var connectDevice: BluetoothDevice? = null
    var connectManager: BluetoothCommunicationManager? = null
    /**
     * Current BLE device. It is set on connect success and cleared by either disconnect method;
     * the disconnect callbacks also clear it unless App.keepConnectBle is true.
     */
    var connectBle: BleDevice? = null
    val deviceSet = HashSet<BluetoothDevice>()


    /**
     * A Kotlin object is initialized on first access, so the single controller is created the
     * first time instance is read, and JVM class initialization lets only one thread create it.
     */
    object SingletonInstance {
        val INSTANCE = BleController()
    }

    /**
     * Read from BleManager on every access rather than stored.
     */
    val adapter: BluetoothAdapter
        get() = BleManager.getInstance().getBluetoothAdapter()

    /**
     * Returns only the bonded devices whose name contains the literal in the check. The second
     * argument of contains is ignoreCase, so false makes the match case-sensitive. An adapter with
     * no bonds gives an empty list.
     */
    fun getBondedDevice(): List<BluetoothDevice> {
        var devices = ArrayList<BluetoothDevice>()
        val bondedDevices = adapter.bondedDevices
        for (bondedDevice in bondedDevices) {
            Log.d(TAG, "attemp to cancel bond: " + bondedDevice.name + " ")

            if(bondedDevice.name.contains("Tronsmart", false)){
                devices.add(bondedDevice)
            }
        }

        return devices
    }

    fun cancelPinBule(device: BluetoothDevice?) {
        if(device == null) {
            Log.d(TAG, "cancel bond device null")
            return
        }

        if (!isBlueEnable) {
            Log.e(TAG, "Bluetooth not enable!")
            return
        }

        // Only devices that are bonding or bonded are touched. removeBond is looked up and called
        // by reflection, and any exception from it, including the method not being found, is
        // caught and logged rather than thrown.
        if (device.bondState != BluetoothDevice.BOND_NONE) {
            Log.d(TAG, "attemp to cancel bond:" + device.name)
            try {
                val removeBondMethod = device.javaClass.getMethod("removeBond")
                removeBondMethod.invoke(device)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "attemp to cancel bond fail!")
            }
        }
    }
    /*
   * 开始扫描
   * */

    fun scanBlue(): Boolean {

        if (!isBlueEnable) {
            Logger.d(TAG, "Bluetooth not enable!" )
            return false
        }
        // A discovery that is already running is cancelled first, so the return value is the
        // result of a fresh startDiscovery. Found devices arrive through the receiver from
        // registerBroadcastReceiver.
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }
        return adapter.startDiscovery()
    }


    /**
     * Registers a new receiver for discovery start and finish, found devices, pairing requests and
     * bond changes, and returns it. The caller must keep it and pass it to unregister with the
     * same context, because each call registers one more receiver.
     */
    fun registerBroadcastReceiver(context: Context): BluetoothStateReceiver {
        val filter = IntentFilter()
        val btReceiver =  BluetoothStateReceiver()
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiver(btReceiver, filter)
        return btReceiver
    }

    fun unregister(context: Context,btReceiver : BroadcastReceiver) {
        context.unregisterReceiver(btReceiver)
    }

    fun cancelScanBule(): Boolean {
        // When BLE is not supported, the adapter is left alone and true is returned.
        return  if (isSupportBle) {
            adapter.cancelDiscovery()
        } else true

    }

    /**
     * 配对
     */
    fun pin(device: BluetoothDevice?) {
        if (!isBlueEnable) {
            Log.e(TAG, "Bluetooth not enable!")
            return
        }
        // Discovery is stopped before bonding because a running discovery competes with other
        // Bluetooth work.
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }

        // Only a non-null device with no bond starts a new bond. createBond is called by
        // reflection and failures are only logged, so the outcome shows up later as
        // ACTION_BOND_STATE_CHANGED in the registered receiver.
        if (device != null && device.bondState == BluetoothDevice.BOND_NONE) {
            Log.d(TAG, "attemp to bond:" + device.name)
            try {
                val createBondMethod = device.javaClass.getMethod("createBond")
                createBondMethod.invoke(device)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "attemp to bond fail!")
            }

        }
    }

    fun enableBluetooth() {
        BleManager.getInstance().enableBluetooth()
    }

    /**
     * Asks the user to turn Bluetooth on. The answer comes back to this Activity's
     * onActivityResult with request code 1.
     */
    fun enableBluetooth(context: Activity){
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        context.startActivityForResult(intent, 1)
    }

    /**
     * BLE scan through BleManager, separate from the classic discovery in scanBlue; the rule from
     * scanConfig applies if it was set before.
     */
    fun scan(callback: BleScanCallback) {
        BleManager.getInstance().scan(callback)
    }

    fun cancelScan() {
        BleManager.getInstance().cancelScan()
    }


    /**
     * Lists the characteristics of the UUID_RWCP_SERVICE service on the GATT of connectBle, one
     * "characterUUid  = <uuid>" line each, then logs and returns the text. If the GATT or the
     * service is missing, the result is empty.
     */
    fun getUUIDString(): String {
        return buildString {
            val uuid: UUID = UUID.fromString(UUID_RWCP_SERVICE)
            val service = BleManager.getInstance().getBluetoothGatt(connectBle)?.getService(uuid)
            if (service != null) {
                for (bluetoothGattCharacteristic in service.characteristics) {
                    append("characterUUid  = " + bluetoothGattCharacteristic.uuid + "\n")
                }
            }
            Logger.d(TAG, this)
        }
    }

   fun connectDevice(): BluetoothDevice? {
        // The search runs only while no device is cached. A null result is not kept, so the next
        // call searches again.
        if (connectDevice == null) {
            connectDevice = ConnectedDeviceFinder.find()
        }
        return connectDevice
    }

    fun checkConnectDevice(): BluetoothDevice? {
        // Always searches again and replaces the cache, even with null.
        connectDevice = ConnectedDeviceFinder.find()
        return connectDevice
    }

    fun setMtu(device:BleDevice?, mtu:Int){
        // A null device is ignored. requestMtu only starts the negotiation, and its return value
        // is discarded here.
        if(device == null){
            return
        }
        BleManager.getInstance().getBluetoothGatt(device).requestMtu(mtu)
    }

    fun getBleBluetooth(): BleBluetooth {
        return BleManager.getInstance().getBleBluetooth(connectBle);
    }

    /**
     * 对设备进行连接
     *
     * @param mac      设置mac地址
     */
    fun connect(mac: String) {
        // Success stores the device as connectBle, posts ConnectEvent(1) and stops the BLE scan.
        // Failure and disconnect both post ConnectEvent(2), so listeners cannot tell them apart by
        // the event alone.
        BleManager.getInstance().connect(mac, object : BleGattCallback() {
            override fun onStartConnect() {
                Logger.d(TAG, "connect onStartConnect")
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                EventBus.getDefault().post(ConnectEvent(2))
                Logger.d(TAG, "connect failed = " + exception?.toString() + " error " + (exception!!)::javaClass.name)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Logger.d(TAG, "connect onConnectSuccess " + bleDevice.name)
                connectBle = bleDevice
                EventBus.getDefault().post(ConnectEvent(1))
                cancelScan()
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                // With App.keepConnectBle true, the last device is kept after a disconnect, so
                // isConnect still asks BleManager about it and the no-device write and notify
                // overloads still target it.
                if (!App.keepConnectBle) {
                    connectBle = null
                }
                EventBus.getDefault().post(ConnectEvent(2))
                Logger.d(TAG, "connect onDisConnected")
            }
        })
    }

    /**
     * 对设备进行连接
     *
     * @param bleDevice 设置ble设备对象
     */
    fun connect(bleDevice: BleDevice) {
        // Same callback handling as the MAC overload, but BleManager is given a device object
        // instead of an address.
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {
                Logger.d(TAG, "connect onStartConnect")
            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                EventBus.getDefault().post(ConnectEvent(2))
                Logger.d(TAG, "connect failed = " + exception?.toString() + " error " + (exception!!)::javaClass.name)
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Logger.d(TAG, "connect onConnectSuccess " + bleDevice.name)
                connectBle = bleDevice
                EventBus.getDefault().post(ConnectEvent(1))
                cancelScan()
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                if (!App.keepConnectBle) {
                    connectBle = null
                }
                EventBus.getDefault().post(ConnectEvent(2))
                Logger.d(TAG, "connect onDisConnected")
            }
        })
    }

    /**
     * 断开ble连接
     */
    fun disConnect(device: BleDevice?) {
        // A null device disconnects every device. Both branches clear connectBle, whatever
        // App.keepConnectBle says.
        if (device == null) {
            BleManager.getInstance().disconnectAllDevice()
        } else {
            BleManager.getInstance().disconnect(device)
        }
        connectBle = null
    }

    fun disconnect() {
        // Targets connectBle; with no device stored, every device is disconnected.
        if (connectBle == null) {
            BleManager.getInstance().disconnectAllDevice()
        } else {
            BleManager.getInstance().disconnect(connectBle)
        }
        connectBle = null
    }

    fun getGatt(): BluetoothGatt {
        // Uses connectBle, so it relies on an earlier successful connect.
        return BleManager.getInstance().getBluetoothGatt(connectBle)
    }

    /**
     * 向当前连接的设备发送数据
     * @param serviceUuid 服务uuid
     * @param writeUuid   写操作的uuid
     * @param data        要写入的字节数组
     * @param callback    写操作的回调
     */
    fun write(serviceUuid: String, writeUuid: String, data: ByteArray, callback: BleWriteCallback) {
        // With no stored device nothing is sent and callback is never called, so a caller waiting
        // on it gets no reply.
        if (connectBle != null) {
            write(connectBle!!, serviceUuid, writeUuid, data, callback)
        }
    }

    /**
     * 向BLE设备发送数据
     *
     * @param device      BleDevice
     * @param serviceUuid 服务uuid
     * @param writeUuid   写操作的uuid
     * @param data        要写入的字节数组
     * @param callback    写操作的回调
     */
    fun write(device: BleDevice, serviceUuid: String, writeUuid: String, data: ByteArray, callback: BleWriteCallback) {
        BleManager.getInstance().write(device, serviceUuid, writeUuid, data, callback)
    }

    /**
     * ble设备的read操作
     *
     * @param device      BleDevice
     * @param serviceUuid 服务的uuid
     * @param readUuid    读操作的uuid
     * @param callback    读操作的回调
     */
    fun read(device: BleDevice, serviceUuid: String, readUuid: String, callback: BleReadCallback) {
        BleManager.getInstance().read(device, serviceUuid, readUuid, callback)
    }

    /**
     * ble设备的notify操作
     *
     * @param device       BleDevice
     * @param serviceUuid  服务的uuid
     * @param notifyUuid   允许通知的uuid
     * @param callback     通知的回调函数
     */
    fun notify(device: BleDevice, serviceUuid: String, notifyUuid: String, callback: BleNotifyCallback) {
        BleManager.getInstance().notify(device, serviceUuid, notifyUuid, callback)
    }

    fun notify(serviceUuid: String, notifyUuid: String, callback: BleNotifyCallback) {
        // Like write, does nothing when no device is stored.
        if(connectBle == null) return
        notify(connectBle!!, serviceUuid, notifyUuid, callback)
    }

    /**
     * The JVM getter is renamed because its default name, isBlueEnable, would clash with the
     * isBlueEnable() function below.
     */
    @get:JvmName("blueEnable")
    val isBlueEnable: Boolean
        get() = BleManager.getInstance().isBlueEnable

    // Some screens ask as a call, others read the property.
    fun isBlueEnable() = isBlueEnable


    /**
     * 判断设备外设是否处于连接上
     *
     * @return 未连接或断开返回false  反之true
     */
     fun  isConnect():Boolean{
         // Returns false without a stored device; otherwise BleManager decides, so a device kept
         // through App.keepConnectBle can still report false.
         return  if (connectBle == null) false else BleManager.getInstance().isConnected(connectBle)
     }

    /**
     * Renamed getter to avoid the same kind of clash, here with isSupportBle().
     */
    @get:JvmName("supportBle")
    val isSupportBle: Boolean
        get() = BleManager.getInstance().isSupportBle()

    fun isSupportBle() = isSupportBle

    /**
     * 初始化ble扫描配置
     */
     fun scanConfig():BleController{
        // Sets only the scan timeout, 10000 in whatever unit BleScanRuleConfig uses. Returning
        // this allows chaining, as in instance.scanConfig().scan(callback).
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(10000)
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        return this
    }

    /**
     * Same as getBleBluetooth() but for a given device instead of connectBle.
     */
    fun getBleBluetooth(connectBle: BleDevice): BleBluetooth {
        return BleManager.getInstance().getBleBluetooth(connectBle)
    }



    companion object {
        /**
         * Renamed getter, because the property's default getter name getInstance would clash with
         * the getInstance() function; both return the same holder object.
         */
        @get:JvmName("instance")
        val instance: BleController
            get() = SingletonInstance.INSTANCE

        fun getInstance() = instance
    }
}
