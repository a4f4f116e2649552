/*
 * Player actions, each serialized under its lowercase SerialName, such as FirstPlay as firstplay.
 */
package com.brivaza.bfsdk.player.kinesis.v7.messages

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Action {
    @SerialName("load") Load,
    @SerialName("firstplay") FirstPlay,
    @SerialName("pause") Pause,
    @SerialName("play") Play
}
