/*
 * A zero-argument provider whose only possible result is null.
 */
package com.brivaza.bfsdk.player.statemachines.live

object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? {
        return null
    }
}
