/*
 * Forwards each alert it is invoked with to the given service's postAlert.
 */
package com.brivaza.bfsdk.service

import com.brivaza.bfsdk.BFAlertCode

internal class PostAlertCallback(private val service: VCloudPlayerService): (BFAlertCode) -> Unit {
    override fun invoke(alert: BFAlertCode) {
        service.postAlert(alert)
    }
}
