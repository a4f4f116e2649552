/*
 * Takes a token user's device through sign-in, per-broadcast access checks and sign-out. It then
 * runs the concurrency heartbeat for two devices on the limits that one status check grants.
 * status wraps fetchTokenUserStatus in await and returns the Result unopened. That lets a test
 * read authorized on success and the APIError code after sign-out. StandIn.signInDevice supplies a
 * signed-in user, whereas a bare login with a fresh GUID answers with no user.
 */
package com.brivaza.bfsdk.clientapi

import com.brivaza.bfsdk.StandIn
import com.brivaza.bfsdk.StandIn.await
import com.brivaza.bfsdk.access.concurrency.BroadcastConcurrencyCheck
import com.brivaza.bfsdk.clientapi.interfaces.BFClientConcurrency
import com.brivaza.bfsdk.clientapi.request.Auth0BroadcastAuthRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLoginRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserStatusRequest
import com.brivaza.bfsdk.clientapi.response.APIError
import com.brivaza.bfsdk.clientapi.response.Auth0BroadcastAuthResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLoginResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserStatusResponse
import com.brivaza.bfsdk.models.enums.BroadcastConcurrencyResult
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** S4: token-user sign-in on a device; S6: the concurrency heartbeat on the limits it grants. */
@RunWith(RobolectricTestRunner::class)
class TokenUserTest {
    private val client = StandIn.client()

    private fun status(token: String, broadcastId: Long) =
        await<TokenUserStatusResponse> { client.fetchTokenUserStatus(TokenUserStatusRequest(token, broadcastId), it) }

    @Test
    fun deviceSignsInChecksAccessAndSignsOut() {
        val guid = UUID.randomUUID().toString()
        // The server has not seen this random GUID yet, so login succeeds but with a null user.
        assertNull(await<TokenUserLoginResponse> { client.loginTokenUser(TokenUserLoginRequest(guid), it) }.getOrThrow().user)
        val user = StandIn.signInDevice(client, guid)
        assertFalse(user.isExpired())

        assertTrue(status(user.token, 102).getOrThrow().authorized)   // login-only
        assertFalse(status(user.token, 104).getOrThrow().authorized)  // pay-per-view, not bought
        // The same token also passes the bearer-token check for broadcast 101.
        val auth0 = await<Auth0BroadcastAuthResponse> { client.fetchAuth0BroadcastAuth(Auth0BroadcastAuthRequest(user.token, 101), it) }
        assertTrue(auth0.getOrThrow().authorized)

        assertTrue(await<TokenUserLogOutResponse> { client.logOutTokenUser(TokenUserLogOutRequest(user.token), it) }.getOrThrow().success)
        // After sign-out the token is unknown, so the status call fails with 401.
        assertEquals(401, (status(user.token, 102).exceptionOrNull() as APIError).code)
    }

    @Test
    fun aViewerPastTheLimitIsKickedWhileTheFirstKeepsWatching() {
        // The status for login-only broadcast 102 carries a limit block; !! fails the test if it
        // is missing. That block allows one concurrent viewer.
        val limits = status(StandIn.signInDevice(client).token, 102).getOrThrow().limit!!
        assertEquals(1L, limits.concurrentViewers)
        // The cast throws if internalClient does not implement BFClientConcurrency.
        val concurrency = client.internalClient as BFClientConcurrency
        fun heartbeat(device: String) = await<BroadcastConcurrencyResult> {
            BroadcastConcurrencyCheck(concurrency, device).checkConcurrencyForKick(limits, it)
        }.getOrThrow()

        // The order matters: phone beats first and takes the only seat, so tv is kicked and
        // phone's second beat is still not kicked.
        assertEquals(BroadcastConcurrencyResult.ViewerIsNotKicked, heartbeat("phone"))
        assertEquals(BroadcastConcurrencyResult.ViewerIsKicked, heartbeat("tv"))
        assertEquals(BroadcastConcurrencyResult.ViewerIsNotKicked, heartbeat("phone"))
    }
}
