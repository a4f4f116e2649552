/*
 * Zero-argument action that ends the stream on the owning live player state machine when invoked.
 */
package com.brivaza.bfsdk.player.statemachines.live

private class EndStreamAction(
    private val machine: LivePlayerStateMachine
) : () -> Unit {

    override fun invoke() {
        machine.endStream()
    }
}
