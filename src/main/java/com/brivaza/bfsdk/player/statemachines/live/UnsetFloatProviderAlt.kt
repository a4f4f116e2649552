/*
 * A float provider that returns -1, the same value as UnsetFloatProvider.
 */
package com.brivaza.bfsdk.player.statemachines.live

object UnsetFloatProviderAlt : () -> Float {
    override fun invoke(): Float {
        return -1F
    }
}
