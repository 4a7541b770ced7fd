/*
 * Manages Bluetooth links to the device held in DeviceStore through one shared instance, and
 * reports every outcome through EventBus rather than return values. The usual order is
 * initBluDevice, then connectSmart, then readSmart to start a background loop that parses incoming
 * frames with readSubTLVs, while writeSmart sends hex commands on the same control link. otaSmart
 * stops that loop, drops the control link and opens a separate upgrade link, after which startOta
 * drives OTAManager with a file path. reInit rebuilds the control link afterwards. The volatile
 * isRead flag is the only state shared between the poll thread and callers.
 */
package com.renletra.tronsmart.ble.controller

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.util.Log

import c.a.b.b.b_2
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.DeviceStore
import com.renletra.tronsmart.utils.log.Logger

import com.actions.bluetooth.ota.OTAManager
import com.renletra.tronsmart.App
import com.renletra.tronsmart.ble.commons.ConnectEvent
import com.renletra.tronsmart.ble.commons.StudioEvent
import com.renletra.tronsmart.ble.commons.StudioUpgradeEvent

import org.greenrobot.eventbus.EventBus

import java.io.IOException

class BleSmartController private constructor() {

    val TAG = "BleSmartController" //此变量用于打印log

    /**
     * Written by closeRead and the poll thread and read by the loop on another thread, so volatile
     * keeps each thread seeing the latest value.
     */
    @Volatile
    private var isRead = false

    private var mOTAManager : OTAManager? = null

    /**
     * Set only by otaSmart and cleared by reInit, so reInit rebuilds the control connector only
     * once after an upgrade session.
     */
    private var isInitOTA = false

    /**
     * Control link: readSubTLVs, writeSmart and studioRead use only this connector.
     */
    private var mBluzConnectorDevice: b_2? = null

    /**
     * Upgrade link: startOta builds its OTAManager from this connector, so otaSmart must run
     * first.
     */
    private var mBluOtaDevice: b_2? = null

    /**
     * BleSmartController 单例模式
     * */
    object SingletonInstance {
        /**
         * A Kotlin object is created on first access, so the controller is built lazily and only
         * once.
         */
        val INSTANCE = BleSmartController()
    }

    companion object {
        val instance: BleSmartController
            get() = SingletonInstance.INSTANCE

        /**
         * The property getter already compiles to getInstance(), so this function is renamed to
         * instanceOf() on the JVM to avoid a signature clash.
         */
        @JvmName("instanceOf") fun getInstance() = instance
    }

    /**
     * 创建设备
     * */
    fun initBluDevice(){
        // Objects left from an earlier control or upgrade session get their b(), a() and e() calls
        // before the references are replaced, so this can run repeatedly.
        if(mBluzConnectorDevice != null){
            mBluzConnectorDevice!!.b()
        }
        if(mOTAManager != null){
            mOTAManager!!.a()
        }
        if(mOTAManager != null){
            mOTAManager!!.e()
        }
        mOTAManager = null
        mBluOtaDevice?.b()
        mBluzConnectorDevice = c.a.b.b.a_2.a(App.getContext(), "SPP_ONLY")
        mBluzConnectorDevice!!.a(object : b_2.a_2 {
            override fun onConnected(device: BluetoothDevice?) {
                // Listeners branch on the code: 1 means connected and 2 means disconnected, for
                // both links.
                EventBus.getDefault().post(ConnectEvent(1))
            }

            override fun onDisconnected(device: BluetoothDevice?) {
                EventBus.getDefault().post(ConnectEvent(2))
            }
        })
    }

    /**
     * 连接蓝牙
     * */
    fun connectSmart(){
        //设备为空时3秒后发送断开事件
        if(DeviceStore.getDevice() == null){
            // A no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, such as the main thread.
            Handler().postDelayed(Runnable {
                EventBus.getDefault().post(ConnectEvent(2))
            }, 3000)
        }
        // Requires initBluDevice first, or the !! throws; with no stored device it still passes
        // null here.
        mBluzConnectorDevice!!.a(DeviceStore.getDevice())
    }

    /**
     * 连接升级设备
     * */
    fun otaSmart(){
        // The control link closes here on purpose: its read loop stops first, so it reports no disconnect.
        closeRead()
        if(mBluzConnectorDevice != null){
            mBluzConnectorDevice!!.b()
        }
        if(mOTAManager != null){
            mOTAManager!!.a()
        }
        if(mOTAManager != null){
            mOTAManager!!.e()
        }
        mBluOtaDevice?.b()
        // Replaced on every call, while mOTAManager is left for startOta to replace.
        mBluOtaDevice = c.a.b.b.a_2.a(App.getContext(), "SPP_ONLY_OTA")
        mBluOtaDevice!!.a(object : b_2.a_2 {
            override fun onConnected(device: BluetoothDevice?) {
                EventBus.getDefault().post(ConnectEvent(1))
            }

            override fun onDisconnected(device: BluetoothDevice?) {
               EventBus.getDefault().post(ConnectEvent(2))
            }
        })
        if(DeviceStore.getDevice() == null){
            Handler().postDelayed({
                EventBus.getDefault().post(ConnectEvent(2))
            }, 2000)
        }
        // Set before connecting, so reInit later restores the control connector even if this
        // connection fails.
        isInitOTA = true
        mBluOtaDevice!!.a(DeviceStore.getDevice())
    }

    /**
     * 重新使用正常蓝牙连接
     * */
    fun reInit() {
        if(isInitOTA){
            initBluDevice()
            isInitOTA = false
        }
    }

    /**
     * 读取命令
     * */
    fun readSmart(){
        // One read loop at a time: a second one would take bytes out of the first one's frames.
        if (isRead) return
        isRead = true
        Thread{
            Log.v(TAG,"pollThread run: $isRead")
            // The flag is checked only between frames, so closeRead takes effect after the current
            // blocking read returns.
            while(isRead){
                try{
                    val msg = readSubTLVs()
                    Logger.log(TAG, msg)
                } catch (err: Exception) {
                    Log.w(TAG, "run Exception")
                    // A read failure ends polling and, unless reading was stopped (closeRead), reports a
                    // disconnect (ConnectEvent 2) instead of retrying.
                    if (isRead) EventBus.getDefault().post(ConnectEvent(2))
                    isRead = false
                }
                Log.v(TAG,"run command finish")
            }
            Log.v(TAG,"run exit!")
        }.start()
    }

    /**
     * 发送命令
     * */
    fun writeSmart(data: String) {
        // With no connector or no object from e(), this silently does nothing. Each call starts
        // its own thread, so two quick writes are not guaranteed to reach the link in call order.
        mBluzConnectorDevice?.e()?.apply {
            Thread{
                try {
                    this.flush()
                    write(ByteUtils.hexString2Bytes(data))
                    this.flush()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    /**
     * 停止读命令
     * */
    fun closeRead(){
        isRead =  false
    }

    fun readSmartBit(){

    }

    /**
     * 读取子tlv(tlv必须9位数以上)
     * */
    @Throws(IOException::class, InterruptedException::class)
    fun readSubTLVs(): String {
        mBluzConnectorDevice?.e()?.apply {
            // Read Super-TLV header 9bytes
            val superReadBuf = ByteArray(9)
            // a(buf, 0, len) returns a count that is compared with the requested size.
            val readLen = a(superReadBuf, 0, superReadBuf.size)
            // A short header read means the stream ended: it throws, so the poll loop stops and
            // reports the disconnect.
            if(readLen < superReadBuf.size) {
                Log.e(TAG, "Un-handle Error occur(read super TLV)! Read count: $readLen/3")
                c.a.b.c.a_2.a(TAG, superReadBuf)
                throw IOException("Read count: $readLen/${superReadBuf.size}")
            }


            val superTagData = ByteUtils.bytes2HexString(superReadBuf)

            // Get TLVs length
            val subTLVsLengthStr = ByteUtils.bytes2HexString(byteArrayOf(superReadBuf[7]))
            // Byte 7 counts the whole frame, header included. For example, 0x0E means 14 bytes in
            // total and 14 - 9 = 5 body bytes.
            val subTLVsLength = Integer.parseInt(subTLVsLengthStr, 16) - 9

            val subTLVsData = ByteArray(subTLVsLength)
            val subTLVsReadLen = a(subTLVsData, 0, subTLVsLength)
            // A short body read only returns the header's hex and posts nothing, so, unlike a
            // short header, it does not stop the poll loop.
            if(subTLVsReadLen < subTLVsLength) {
                Log.e(TAG, "Un-handle Error occur(read sub TLV)! Read count: $subTLVsReadLen/${subTLVsLength}")
                c.a.b.c.a_2.a(TAG, subTLVsData)
                return superTagData
            }else {
                // Hex characters 12 to 14 are header byte 6. For the header 00 11 22 33 44 55 A7
                // 0E 00 this gives "A7", the event's first argument.
                EventBus.getDefault().post(StudioEvent(superTagData.substring(12, 14), ByteUtils.bytes2HexString(subTLVsData)))
            }

            return superTagData + ByteUtils.bytes2HexString(subTLVsData)
        }
        // No connector or connection: throws, so the poll loop stops.
        throw IOException("not connected")
    }



    /**
     * 清除缓存
     * */
    @Throws(IOException::class, InterruptedException::class)
    fun studioRead(){
        // This is a no-op when no control link exists.
        mBluzConnectorDevice?.e()?.apply {

            c()

        }
    }

    /**
     * 开始OTA升级
     * */
    fun startOta(path: String){
        // Needs mBluOtaDevice from otaSmart, or the !! throws.
        mOTAManager = OTAManager(mBluOtaDevice!!.e())
        mOTAManager?.a(object : OTAManager.a_2{
            override fun onAudioDataReceived(type: Int, length: Int, data: ByteArray?) {
                Logger.log("$length")
            }

            override fun onError(code: Int, message: String?) {
                Logger.log("OTA FAILED")
            }

            override fun onProgress(progress: Int, total: Int) {
                // For example, progress 50 of total 200 gives 50 / 200 * 100 = 25 percent, posted
                // with kind 3.
                Logger.log(TAG, "progress = $progress total = $total + 进度比 ${(progress.toFloat() / total * 100).toInt()}")
                EventBus.getDefault().post(StudioUpgradeEvent(3, (progress.toFloat() / total * 100).toInt()))
            }

            override fun onRemoteStatusReceived(remoteStatus: c.a.a.a.b_2?) {
                Logger.log(TAG, "onRemoteStatusReceived = $remoteStatus")
            }

            override fun onStatus(status: Int) {
                Logger.log(TAG, "onStatus = $status")
                // Status 0 posts kind 2 and status 5 posts kind 1; any other status is only
                // logged.
                when(status){
                    0 ->{
                        EventBus.getDefault().post(StudioUpgradeEvent(2))
                    }
                    5 ->{
                        EventBus.getDefault().post(StudioUpgradeEvent(1))
                    }
                }
            }
        })
        mOTAManager?.let {
            it.a(path)

            it.c()
            // h() is deferred one second after a(path) and c(), on the calling thread's Looper.
            Handler().postDelayed({
                it.h()
            }, 1000)
        }
    }

}
