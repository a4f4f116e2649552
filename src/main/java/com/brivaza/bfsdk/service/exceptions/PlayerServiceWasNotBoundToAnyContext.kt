package com.brivaza.bfsdk.service.exceptions

/**
 * The [VCloudPlayerService] has not been bound so functionality is not available
 */
class PlayerServiceWasNotBoundToAnyContext: Exception("PlayerServiceWasNotBoundToAnyContext")
