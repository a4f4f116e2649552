package com.brivaza.bfsdk.service.exceptions

/**
 * The [VCloudPlayerService] has not been bound to this particular context
 */
class PlayerServiceWasNotBoundToThisContext(contextId: String)
    : Exception("current context Id: ${contextId}")
