/*
 * Names the two message kinds: HeartBeat and Action.
 */
package com.brivaza.bfsdk.player.kinesis.v7.messages

enum class KinesisMessageType {
    HeartBeat,
    Action
}
