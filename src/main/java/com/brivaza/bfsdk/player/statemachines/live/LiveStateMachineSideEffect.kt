package com.brivaza.bfsdk.player.statemachines.live

import com.brivaza.bfsdk.player.statemachines.live.LivePlayerStateMachine.Companion.DEFAULT_REQUEST_DELAY_TIME_IN_MIL

/**
 * The work a live transition asks the machine to do once the new state is stored.
 */
sealed class LiveStateMachineSideEffect {
    object PlayNextAsset : LiveStateMachineSideEffect()
    object ResumePlayback : LiveStateMachineSideEffect()
    object SignalStreamHasEnded : LiveStateMachineSideEffect()

    /** An immediate state-file check after a player error; message is the player's error text. */
    data class CheckStateFileAfterError(val message: String) : LiveStateMachineSideEffect()
    data class DisplayMessage(val message: String) : LiveStateMachineSideEffect()

    sealed class Request : LiveStateMachineSideEffect() {
        object StateFile : Request()
        object Vmap : Request()
        data class M3U8(val url: String) : Request()

        sealed class Delayed : Request() {
            data class StateFile(val delayInMil: Long = DEFAULT_REQUEST_DELAY_TIME_IN_MIL) : Delayed()
            data class Vmap(val delayInMil: Long = DEFAULT_REQUEST_DELAY_TIME_IN_MIL) : Delayed()
        }
    }
}
