/*
 * Throwable sealed cases for blocked broadcast access, each carrying what the response needs: a
 * login domain, an alert code or a broadcast.
 */
package com.brivaza.bfsdk.access

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.models.general.BroadcastInfo

sealed class BroadcastAccessError: Throwable() {
    data class PresentLogin(val domain: String): BroadcastAccessError()

    data class PresentAlert(val code: BFAlertCode): BroadcastAccessError()

    /**
     * Overrides Throwable.message with the custom text.
     */
    data class PresentAlertWithCustomMessage(val code: BFAlertCode, override val message: String): BroadcastAccessError()

    data class PresentAccessPassPurchaser(val broadcast: BroadcastInfo, val code: String?): BroadcastAccessError()
}
