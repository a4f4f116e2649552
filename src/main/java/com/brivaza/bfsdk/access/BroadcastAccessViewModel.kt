/*
 * Decides whether a broadcast may be played by running access checks in a fixed order: the login
 * requirement, geo-blocking, authentication and concurrency. Each check either returns normally or
 * throws a BroadcastAccessError that tells the caller what to show, such as a login screen, an
 * alert or a purchase flow. The first error thrown ends the sequence. The callback entry point
 * launches the suspend pipeline in the ViewModel's scope, and stop() cancels it. On success the
 * result bundles the broadcast with the authenticator's limits and the geo checker's location,
 * both read after the checks have run.
 */
package com.brivaza.bfsdk.access

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.access.authentication.AuthenticationFailure
import com.brivaza.bfsdk.access.authentication.AuthenticationSuccess
import com.brivaza.bfsdk.access.authentication.BroadcastPresentation
import com.brivaza.bfsdk.access.authentication.IAuthentication
import com.brivaza.bfsdk.access.authentication.UserAuthenticationInfo
import com.brivaza.bfsdk.access.concurrency.IConcurrencyCheck
import com.brivaza.bfsdk.access.geo.GeoBlockCheckFailure
import com.brivaza.bfsdk.access.geo.GeoBlockCheckSuccess
import com.brivaza.bfsdk.access.geo.IGeoChecker
import com.brivaza.bfsdk.access.login.ILoginCheck
import com.brivaza.bfsdk.adapters.BFLog
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.models.enums.BroadcastConcurrencyResult
import com.brivaza.bfsdk.models.general.BroadcastInfo
import com.brivaza.bfsdk.models.vmap.VMAP
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The checkers are injected, and the final result reads state kept on two of them. A null user
 * only matters when the broadcast requires login.
 */
class BroadcastAccessViewModel(
    private val broadcast: BroadcastInfo,
    private val user: UserAuthenticationInfo?,
    private val loginChecker: ILoginCheck,
    private val authenticator: IAuthentication,
    private val geoBlockCheck: IGeoChecker,
    private val concurrencyCheck: IConcurrencyCheck,
    private val vmap: VMAP
) : ViewModel() {

    private val TAG = "ACCESS"

    /**
     * An empty domain is rejected synchronously, before any coroutine is launched. In every other
     * case the callback fires later from the viewModelScope coroutine, or never fires if that
     * coroutine is cancelled.
     */
    internal fun checkBroadcastAccessStatus(
        context: Context,
        callback: Callback<BroadcastPresentation, BroadcastAccessError>
    ) {
        if (broadcast.domain.isEmpty()) {
            val errorMessage = "Broadcast has invalid domain"
            callback.onFailure(
                BroadcastAccessError.PresentAlertWithCustomMessage(
                    BFAlertCode.misc,
                    errorMessage
                )
            )
            return
        }
        // Work runs in viewModelScope, so clearing the ViewModel cancels the checks as well as
        // stop() does.
        viewModelScope.launch {
            runCatching {
                checkBroadcastAccessStatusAsync(context)
            }.onSuccess {
                callback.onSuccess(it)
            }.onFailure {
                // Checks cancelled by stop() report nothing; any error other than a
                // BroadcastAccessError denies access with a generic alert.
                if (it is CancellationException) throw it
                callback.onFailure(it as? BroadcastAccessError ?: BroadcastAccessError.PresentAlert(BFAlertCode.misc))
            }
        }
    }

    internal fun stop() {
        // Only the scope's children are cancelled; the scope's own job stays active, so a later
        // checkBroadcastAccessStatus call can still launch.
        viewModelScope.coroutineContext.cancelChildren()
    }

    /**
     * The domain check is repeated here because this suspend function is public and can be called
     * without the callback wrapper.
     */
    suspend fun checkBroadcastAccessStatusAsync(
        context: Context
    ): BroadcastPresentation {
        if (broadcast.domain.isEmpty()) {
            val errorMessage = "Broadcast has invalid domain"
            throw BroadcastAccessError.PresentAlertWithCustomMessage(
                BFAlertCode.misc,
                errorMessage
            )
        }

        // Login runs first so that a user who must log in gets the login screen before any geo or
        // authentication work is done.
        loginCheckAsync(context)
        geoCheckAsync()
        authenticationCheckAsync(context)
        // This runs last because it reads authenticator.limits, which it uses only once
        // authentication has passed.
        concurrencyCheckAsync()
        // Limits may be null, for example when authentication was skipped. The location is
        // whatever the geo checker holds, even when the geo check was skipped for an app reviewer.
        return BroadcastPresentation(broadcast, authenticator.limits, geoBlockCheck.location)
    }

    private suspend fun loginCheckAsync(
        context: Context
    ) {
        val requiresLogin = loginChecker.userRequiresLogin(broadcast, context)
        BFLog.debug(TAG, "requiresLogin: $requiresLogin")
        if (requiresLogin) {
            // The domain is carried in the error so the caller can open the login flow for that
            // domain.
            throw BroadcastAccessError.PresentLogin(broadcast.domain)
        }
    }

    private suspend fun concurrencyCheckAsync() {
        BFLog.debug(TAG, "Start Concurrency Check")
        // Without limits there is nothing to enforce, so the concurrency check is skipped and
        // access continues.
        val limits = authenticator.limits ?: return

        val concurrenceResult = concurrencyCheck.checkConcurrencyForKickAsync(limits)
        // NoViewersAllowed and ViewerIsKicked both produce the same tooManyUsersOnAccount alert;
        // any other result lets playback proceed.
        when (concurrenceResult) {
            BroadcastConcurrencyResult.NoViewersAllowed -> {
                throw BroadcastAccessError.PresentAlert(BFAlertCode.tooManyUsersOnAccount)
            }

            BroadcastConcurrencyResult.ViewerIsKicked -> {
                throw BroadcastAccessError.PresentAlert(BFAlertCode.tooManyUsersOnAccount)
            }

            else -> {
            }
        }
    }

    private suspend fun authenticationCheckAsync(
        context: Context
    ) {
        BFLog.debug(TAG, "authenticationCheck")
        // Broadcasts that do not require login skip authentication entirely, even when user is
        // null.
        if (broadcast.requireLogin == BFBroadcast.BFRequireLogin.No) {
            return
        }

        // The device GUID is read before the null-user check, so it is fetched even when that
        // check then fails.
        val deviceGUID = BFCache.getGUID(context)

        val authenticatingUser = user
        // A missing user gets the userCurrentlyNotLoggedIn alert, whereas an authenticator
        // NotLoggedIn failure opens the login screen instead.
        if (authenticatingUser == null) {
            throw BroadcastAccessError.PresentAlert(BFAlertCode.userCurrentlyNotLoggedIn)
        }

        // runCatching also catches CancellationException, which is why the failure branch rethrows
        // it first.
        runCatching {
            authenticator.authenticate(authenticatingUser, deviceGUID)
        }.onSuccess {
            BFLog.debug(TAG, "User is Authorized")
            when (it) {
                AuthenticationSuccess.AuthenticationNotRequired -> {
                    BFLog.debug(
                        TAG,
                        "Authentication not required: Required Login Type - ${broadcast.requireLogin}"
                    )
                }

                is AuthenticationSuccess.Authenticated -> {
                    BFLog.debug(
                        TAG,
                        "Authenticated Limits: ${it.auth.limits?.toJsonString()}"
                    )
                }
            }
        }.onFailure { error ->
            // Errors other than authentication failures deny access with a generic alert
            if (error is CancellationException) {
                // Rethrowing keeps a stop() cancellation from being turned into a misc alert.
                throw error
            }
            if (error !is AuthenticationFailure) {
                BFLog.debug(TAG, "Authentication Error: $error")
                throw BroadcastAccessError.PresentAlert(BFAlertCode.misc)
            }
            if (error is AuthenticationFailure) {
                BFLog.debug(TAG, "Authentication Failure: $error")
                // Each authentication failure maps to one outcome: NotLoggedIn opens the login
                // screen, missing access opens the pass purchaser with the failure's code, and the
                // remaining failures show specific alerts.
                when (error) {
                    is AuthenticationFailure.FailToLoadResponse -> {
                        throw BroadcastAccessError.PresentAlert(BFAlertCode.failedToLoadAppAuthStatusTokenResponse)
                    }

                    is AuthenticationFailure.FailToGetDeviceGuid -> {
                        throw BroadcastAccessError.PresentAlert(BFAlertCode.failedToloadGuid)
                    }

                    is AuthenticationFailure.NotLoggedIn -> {
                        throw BroadcastAccessError.PresentLogin(broadcast.domain)
                    }

                    is AuthenticationFailure.LoginExpired -> {
                        throw BroadcastAccessError.PresentAlert(BFAlertCode.loginExpired)
                    }

                    is AuthenticationFailure.UserDoesNotHaveAccessToContent -> {
                        throw BroadcastAccessError.PresentAccessPassPurchaser(
                            broadcast,
                            error.code
                        )
                    }
                }
            }
        }
    }

    private suspend fun geoCheckAsync() {
        BFLog.debug(TAG, "geoCheck")
        BFLog.debug(TAG, "isAppReviewer: ${loginChecker.isAppReviewer}")
        // App reviewers bypass geo-blocking entirely.
        if (loginChecker.isAppReviewer) {
            return
        }

        runCatching {
            geoBlockCheck.getBroadcastGeoBlockedStatus(vmap)
        }.onSuccess {
            when (it) {
                GeoBlockCheckSuccess.IsNotGeoBlocked -> {
                    BFLog.debug(TAG, "IsNotGeoBlocked")
                }

                is GeoBlockCheckSuccess.IsNotInGeoBlockedRegion -> {
                    BFLog.debug(TAG, "IsNotInGeoBlockedRegion")
                }
            }
        }.onFailure { failure ->
            // Rethrown so that cancellation from stop() ends the coroutine, as in
            // authenticationCheckAsync.
            if (failure is CancellationException) throw failure
            // The code starts as misc. Each listed GeoBlockCheckFailure case overwrites it, while
            // any other throwable keeps misc.
            var geoblockFailedCode: BFAlertCode = BFAlertCode.misc
            var geoblockFailedDescription: String? = null
            // This when is a statement, so a failure that matches none of the branches falls
            // through with the misc code and no description.
            when (failure) {
                is GeoBlockCheckFailure.DeviceDoesNotHaveRequiredFeatures -> {
                    geoblockFailedCode = BFAlertCode.geoBlockDeviceDoesNotHaveRequiredFeatures
                    geoblockFailedDescription = failure.blockMessage
                }

                is GeoBlockCheckFailure.DeviceDoesNotHaveRequiredPermissions -> {
                    geoblockFailedCode = BFAlertCode.geoBlockDeviceDoeNotHaveRequiredPermissions
                    geoblockFailedDescription = failure.blockMessage
                }

                is GeoBlockCheckFailure.Error -> {
                    geoblockFailedCode = BFAlertCode.geoBlockStatusError
                }

                GeoBlockCheckFailure.FailedToGetDomain -> {
                    geoblockFailedCode = BFAlertCode.geoBlockFailedToGetDomain
                }

                GeoBlockCheckFailure.FailedToGetVMAP -> {
                    geoblockFailedCode = BFAlertCode.geoBlockFailedToGetVMap
                }

                is GeoBlockCheckFailure.IsInGeoBlockedRegion -> {
                    geoblockFailedCode = BFAlertCode.geoBlockIsInGeoBlockedRegion
                    geoblockFailedDescription = failure.blockMessage
                }

                GeoBlockCheckFailure.NoVMapIP -> {
                    geoblockFailedCode = BFAlertCode.geoBlockNoVmapIP
                }

                is GeoBlockCheckFailure.UndeterminedLocation -> {
                    geoblockFailedCode = BFAlertCode.geoBlockUndeterminedLocation
                    geoblockFailedDescription = failure.blockMessage
                }
            }
            // A description only exists for the cases that carry a blockMessage. For example,
            // IsInGeoBlockedRegion with the message "Blocked" yields
            // PresentAlertWithCustomMessage(geoBlockIsInGeoBlockedRegion, "Blocked").
            // FailedToGetVMAP yields PresentAlert(geoBlockFailedToGetVMap). A null blockMessage
            // also falls back to the plain alert.
            if (geoblockFailedDescription != null) {
                throw BroadcastAccessError.PresentAlertWithCustomMessage(
                    geoblockFailedCode,
                    geoblockFailedDescription
                )
            } else {
                throw BroadcastAccessError.PresentAlert(geoblockFailedCode)
            }
        }
    }
}
