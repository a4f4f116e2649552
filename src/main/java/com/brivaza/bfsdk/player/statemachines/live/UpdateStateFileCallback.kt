package com.brivaza.bfsdk.player.statemachines.live

/**
 * callback that currently performs no action when invoked.
 */
internal object UpdateStateFileCallback : () -> Unit {

    /**
     * Being an object, every caller shares this single no-op instance.
     */
    override fun invoke() {
        // intentionally does nothing
    }
}
