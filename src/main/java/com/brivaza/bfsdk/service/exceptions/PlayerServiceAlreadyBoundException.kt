package com.brivaza.bfsdk.service.exceptions

/**
 * The [VCloudPlayerService] has already been bound to a context
 */
class PlayerServiceAlreadyBoundException(contextId: String)
    : Exception("current context Id: ${contextId}")
