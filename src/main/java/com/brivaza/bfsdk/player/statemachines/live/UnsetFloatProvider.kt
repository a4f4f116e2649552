/*
 * A float provider that always returns the constant -1.
 */
package com.brivaza.bfsdk.player.statemachines.live

object UnsetFloatProvider : () -> Float {
    override fun invoke(): Float {
        return -1F
    }
}
