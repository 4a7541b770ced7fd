/*
 * Connects GAIA packet traffic to the app's EventBus and to a BluetoothService. The overridden
 * callbacks of the base manager turn successful, unsuccessful and unacknowledged replies, and
 * notifications, into ApolloEvent posts on the default EventBus. Incoming event notifications are
 * answered here with acknowledgement requests. The send methods build packets and pass them to
 * createRequest. sendGAIAPacket is where the raw bytes reach mService, so mService must be
 * assigned before anything can be written.
 */
package com.renletra.tronsmart.ble.upgrade

import android.annotation.SuppressLint
import com.renletra.tronsmart.utils.ByteUtils
import com.renletra.tronsmart.utils.log.Logger
import core.gaia.library.protocol.packets.model.GaiaPacket
import com.renletra.tronsmart.ble.commons.ApolloEvent
import com.renletra.tronsmart.ble.upgrade.service.BluetoothService
import com.qualcomm.qti.libraries.gaia.GaiaException
import org.greenrobot.eventbus.EventBus

/*****
 * 负责Apollo蓝牙交互
 */
class ApolloGaiaManager: AAGaiaManager() {

    /**
     * The explicit setMService function below would clash on the JVM with the property's generated
     * setter, so the generated one is renamed assignMService. Both write the same field.
     */
    @set:JvmName("assignMService")
    var mService: BluetoothService? = null

    // The screens hand the service over with a setter call.
    fun setMService(service: BluetoothService?) {
        mService = service
    }

    /**
     * 当充电桶的状态改变时，该id会返回
     */
    private fun receiveEventChargerConnection(packet: GaiaPacket): Boolean {
        // A payload of two or more bytes is acknowledged with status 0. The caller rejects empty
        // payloads, so a shorter one here is a single byte, and it gets status 5. Either way the
        // packet is reported as handled.
        when {
            packet.payload.size >= 2 -> {
                createAcknowledgmentRequest(packet, 0, null);
            }
            else -> {
                createAcknowledgmentRequest(packet, 5, null);
            }
        }
        return true;
    }

    @SuppressLint("SwitchIntDef")
    private fun receiveEventNotification(packet: GaiaPacket): Boolean {
        // Stays false for a non-empty payload whose eventId is not 9, so such packets get no
        // acknowledgement from this method.
        var isReceived = false;
        if(packet.payload.isNotEmpty()) {
            when (packet.eventId) {
                9 -> {
                    isReceived = receiveEventChargerConnection(packet);
                }
            }
        } else {
            // An empty payload is answered with status 5 whatever its eventId, and is still
            // reported as handled.
            createAcknowledgmentRequest(packet, 5,null)
            isReceived = true;
        }
        return isReceived;
    }


    /**
     * A missing acknowledgement and an unsuccessful one both post the event with false as the
     * third argument, so subscribers get the same shape for either.
     */
    override fun hasNotReceivedAcknowledgementPacket(packet: GaiaPacket) {
        EventBus.getDefault().post(ApolloEvent(packet.commandId,packet.payload, false))
    }

    override fun onSendingFailed(packet: GaiaPacket) {

    }

    override fun manageReceivedPacket(packet: GaiaPacket): Boolean {
        var isAcknowledgmentRequested = false;
        // Only COMMAND_EVENT_NOTIFICATION is routed to event handling. Every other command returns false.
        if(packet.commandId == GaiaPacket.COMMAND_EVENT_NOTIFICATION){
            isAcknowledgmentRequested = receiveEventNotification(packet);
        }
        return isAcknowledgmentRequested;
    }

    override fun receiveNotify(packet: GaiaPacket) {
        // Notifications are marked with notify = true, unlike the acknowledgement posts, which
        // leave that argument at its default.
        EventBus.getDefault().post(ApolloEvent(packet.commandId,packet.payload, notify = true))
    }

    override fun receiveSuccessfulAcknowledgement(packet: GaiaPacket) {
        EventBus.getDefault().post(ApolloEvent(packet.commandId,packet.payload))
        Logger.log("apollo","获取到的数据是 ${ByteUtils.toHexString(packet.payload)}")
    }

    override fun receiveUnsuccessfulAcknowledgement(packet: GaiaPacket) {
        EventBus.getDefault().post(ApolloEvent(packet.commandId,packet.payload, false))
    }

    /**
     * 侦听数通型设备状态改变的时候返回对应的id
     */
    fun registerGAIANotification() {
        try {
            // Registers for event id 9, the same id that receiveEventNotification handles. If
            // building the packet throws GaiaException, nothing is sent and the caller is not
            // told.
            val packet = GaiaPacket.create(VENDOR, GaiaPacket.COMMAND_REGISTER_NOTIFICATION, 9,null,
                transportType
            );
            this.createRequest(packet);
        } catch (ignored: GaiaException) {}
    }

    /**
     * 用于直接向耳机发送gaia的指令来控制耳机的一些状态
     */
    fun sendGaiaCommands(command: Int){
        // The base manager builds the packet, through createGaiaPacket here and createPacket in
        // the two overloads below. Each of these methods only hands the result to createRequest.
        this.createRequest(this.createGaiaPacket(command))
    }

    /**
     * 发送指令
     */
    fun sendCommands(command: Int){
        this.createRequest(createPacket(command))
    }

    /**
     * 用于写入数据的
     */
    fun sendCommands(command : Int, data: ByteArray) {
        this.createRequest(createPacket(command, data))
    }

    override fun sendGAIAPacket(packet: ByteArray): Boolean {
        // With no service assigned, or when the service returns false, this returns false. Only a
        // true from the service yields true.
        val sent = mService?.sendGAIAPacket(packet);
        if(sent!=null && sent){
            return true;
        }
        return false;
    }
}
