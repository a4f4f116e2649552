package com.brivaza.bfsdk.access

import com.brivaza.bfsdk.player.BFPlayer

interface AccessCheckListener {
    fun onAccessSuccessful(player: BFPlayer?)
    fun onAccessFailed(accessError: BroadcastAccessError)
}
