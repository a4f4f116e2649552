package com.brivaza.bfsdk.service

/**
 * A no-op of [(Long) -> Unit]
 */
internal object NoOpLongCallback: (Long) -> Unit {
    /**
     * One shared instance serves as a default listener, allocating nothing per use.
     */
    override fun invoke(value: Long) {
        // Do nothing!
    }
}
