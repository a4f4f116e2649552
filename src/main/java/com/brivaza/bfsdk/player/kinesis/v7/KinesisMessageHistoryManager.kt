/*
 * Tracks, per broadcast ID, the latest first-load and first-play action messages and the last
 * heartbeat already sent, and uses that history to decide whether a new message should go out.
 * Callers ask a should method before sending and then report the send through firstLoadSent,
 * firstPlaySent or heartBeatSent, because the decisions read only recorded sends. A recorded load
 * must come first: the first-play, play/pause and heartbeat checks all refuse without one.
 * Heartbeats and play/pause also need a recorded first play. Each pool keeps at most four
 * broadcasts, preferring the newest timestamps.
 */
package com.brivaza.bfsdk.player.kinesis.v7

import com.brivaza.bfsdk.player.kinesis.v7.messages.ActionMessage
import com.brivaza.bfsdk.player.kinesis.v7.messages.BaseMessage
import com.brivaza.bfsdk.player.kinesis.v7.messages.HeartBeatMessage
import com.brivaza.bfsdk.player.kinesis.v7.messages.KinesisMessageType
import java.util.Calendar

internal class KinesisMessageHistoryManager {
    companion object {
        /**
         * When a fifth broadcast arrives, the entry with the oldest timeStampInSec is dropped.
         * Ties keep the map's insertion order.
         */
        private const val MAX_POOL_COUNT = 4
    }
    // ------------------------------------------------------------------------------------------ //
    private val mFirstLoadPool: MutableMap<Long, ActionMessage> = mutableMapOf()
    private val mFirstPlayPool: MutableMap<Long, ActionMessage> = mutableMapOf()
    private val mHeartBeatSendTimePool: MutableMap<Long, HeartBeatMessage> = mutableMapOf()
    // ------------------------------------------------------------------------------------------ //
    fun firstPlayFrom(broadcastID: Long): ActionMessage? {
        return this.mFirstPlayPool[broadcastID]
    }
    // ------------------------------------------------------------------------------------------ //
    fun firstLoadFrom(broadcastID: Long): ActionMessage? {
        return this.mFirstLoadPool[broadcastID]
    }
    // ------------------------------------------------------------------------------------------ //
    fun lastHeartBeatFrom(broadcastID: Long): HeartBeatMessage? {
        return this.mHeartBeatSendTimePool[broadcastID]
    }
    // ------------------------------------------------------------------------------------------ //
    fun firstPlaySent(message: ActionMessage) {
        this.mFirstPlayPool[message.broadcastID] = message

        // The take list is built before the also block clears the map, so the four newest messages
        // survive and are reinserted.
        this.mFirstPlayPool.values.toList().sortedByDescending { message -> message.timeStampInSec }
            .take(MAX_POOL_COUNT).also {
                this.mFirstPlayPool.clear()
            }.forEach { message ->
                this.mFirstPlayPool[message.broadcastID] = message
            }
    }
    // ------------------------------------------------------------------------------------------ //
    fun firstLoadSent(message: ActionMessage) {
        this.mFirstLoadPool[message.broadcastID] = message

        // Same newest-four trim as in firstPlaySent.
        this.mFirstLoadPool.values.toList().sortedByDescending { message -> message.timeStampInSec }
            .take(MAX_POOL_COUNT).also {
                this.mFirstLoadPool.clear()
            }.forEach { message ->
                this.mFirstLoadPool[message.broadcastID] = message
            }

        // A new load restarts the broadcast's sequence. Dropping its first play and heartbeat
        // makes shouldSendFirstPlayMessage return true again, and blocks heartbeats and play/pause
        // until the next first play is recorded.
        this.mFirstPlayPool.remove(message.broadcastID)
        this.mHeartBeatSendTimePool.remove(message.broadcastID)
    }
    // ------------------------------------------------------------------------------------------ //
    fun shouldSendHeartBeat(
        prevMessage: BaseMessage?,
        nextMessage: BaseMessage,
        heartBeatIntervalInSec: Long
    ): Boolean {
        if (nextMessage.messageType != KinesisMessageType.HeartBeat) { return false }
        // The interval is only checked to be at least one second; it is never compared against
        // timestamps.
        if (heartBeatIntervalInSec < 1) { return false }
        if (this.firstLoadFrom(broadcastID = nextMessage.broadcastID) == null) { return false }
        if (this.firstPlayFrom(broadcastID = nextMessage.broadcastID) == null) { return false }

        if (prevMessage == null) { return true }

        // Two heartbeats both stamped 1000 give false, so at most one heartbeat goes out per
        // second.
        return (prevMessage.timeStampInSec != nextMessage.timeStampInSec)
    }
    // ------------------------------------------------------------------------------------------ //
    fun heartBeatSent(message: HeartBeatMessage) {
        this.mHeartBeatSendTimePool[message.broadcastID] = message

        // Same newest-four trim as in firstPlaySent.
        this.mHeartBeatSendTimePool.values.toMutableList().sortedByDescending { message ->
            message.timeStampInSec
        }.take(MAX_POOL_COUNT).also {
            this.mHeartBeatSendTimePool.clear()
        }.forEach { message ->
            this.mHeartBeatSendTimePool[message.broadcastID] = message
        }
    }
    // ------------------------------------------------------------------------------------------ //
    private fun getLastHeartBeatTime(broadcastID: Long): Long? {
        val message = this.mHeartBeatSendTimePool[broadcastID] ?: return null

        return message.timeStampInSec
    }
    // ------------------------------------------------------------------------------------------ //
    fun shouldSendFirstPlayMessage(
        nextMessage: BaseMessage
    ): Boolean {
        if (nextMessage.messageType != KinesisMessageType.Action) { return false }

        if (this.firstLoadFrom(broadcastID = nextMessage.broadcastID) == null) { return false }

        // With no recorded first play for this broadcast, this action counts as the first play.
        val message = this.firstPlayFrom(broadcastID = nextMessage.broadcastID) ?: return true

        return this.isUniqueMessage(
            prevMessage = message,
            nextMessage = nextMessage
        )
    }
    // ------------------------------------------------------------------------------------------ //
    fun shouldSendFirstLoadMessage(
        nextMessage: BaseMessage
    ): Boolean {
        if (nextMessage.messageType != KinesisMessageType.Action) { return false }

        val message = this.firstLoadFrom(broadcastID = nextMessage.broadcastID)
            ?: return true
        // Without a recorded heartbeat, Long.MAX_VALUE makes now minus it hugely negative. The
        // stagnation check is then false, and only uniqueness can resend the load.
        val lastHeartBeatTime = this.lastHeartBeatFrom(broadcastID = nextMessage.broadcastID)?.timeStampInSec ?: Long.MAX_VALUE

        return this.isUniqueMessage(
            prevMessage = message,
            nextMessage = nextMessage
        ) || this.isHeartBeatStagnant(lastHeartBeatTime)
    }
    // ------------------------------------------------------------------------------------------ //
    fun shouldSendPlayPauseMessage(nextMessage: BaseMessage): Boolean {
        if (nextMessage.messageType != KinesisMessageType.Action) { return false }
        if (this.firstLoadFrom(broadcastID = nextMessage.broadcastID) == null) { return false }

        val message = this.firstPlayFrom(broadcastID = nextMessage.broadcastID) ?: return false

        // Any differing timestamp allows the message; no other field is compared.
        return (message.timeStampInSec != nextMessage.timeStampInSec)
    }
    // ------------------------------------------------------------------------------------------ //
    private fun isUniqueMessage(prevMessage: BaseMessage, nextMessage: BaseMessage): Boolean {
        // In both callers prevMessage was found under nextMessage.broadcastID, so this flag is
        // always false there.
        val zBroadcastID = prevMessage.broadcastID != nextMessage.broadcastID
        val zPlayerUUID = prevMessage.playerUUID != nextMessage.playerUUID
        val zPlaybackType = prevMessage.playbackType != nextMessage.playbackType
        val zPO = prevMessage.purchaseOrderNumber != nextMessage.purchaseOrderNumber
        val zTimeStamp = prevMessage.timeStampInSec != nextMessage.timeStampInSec

        // Example: the same player, type and order at a new second gives false, and so does a new
        // playerUUID at the same second.
        return ((zBroadcastID || zPlayerUUID || zPlaybackType || zPO) && (zTimeStamp))
    }
    // ------------------------------------------------------------------------------------------ //
    private fun isHeartBeatStagnant(lastHeartBeatTimeStampInSec: Long): Boolean {
        val currentTimeStampInSec: Long = (Calendar.getInstance().timeInMillis / 1000)
        // A heartbeat 3601 s old gives true, while one exactly 3600 s old gives false, because the
        // check is strictly greater.
        val diffInSec = currentTimeStampInSec - lastHeartBeatTimeStampInSec
        val maxStagnationTimeInSec = 60 * 60 // 1 hour

        // diff between last heart beat and current time greater than max stagnation time
        return diffInSec > maxStagnationTimeInSec
    }
}
