/*
 * Wraps the service as a callback that forwards each BFAlertCode to postAlert.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.BFAlertCode

internal class PlayContentPostAlert(private val service: VCloudPlayerService) : (BFAlertCode) -> Unit {
    override fun invoke(alertCode: BFAlertCode) {
        service.postAlert(alertCode)
    }
}
