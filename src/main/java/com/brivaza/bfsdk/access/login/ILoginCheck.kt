package com.brivaza.bfsdk.access.login

import android.content.Context

import com.brivaza.bfsdk.models.general.BroadcastInfo

/**
 * Decides per broadcast whether the associated user must log in first; isAppReviewer reports on
 * that same user.
 */
interface ILoginCheck {
    /**
     *  The assoicated user can be checked to see if they must log in to access the [broadcast]
     *
     *  @param broadcast The broadcast being checked
     *  @param context The current application/activity context
     *  @return A boolean indicating if the user must be logged in to continue
     */
    fun userRequiresLogin(broadcast: BroadcastInfo, context: Context): Boolean

    /**
     * If the user is authenticated with an [AppAuthTokenUser], this returns information about whether this user is an app reviewer or not.
     */
    val isAppReviewer: Boolean

}
