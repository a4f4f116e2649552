/*
 * Checks under Robolectric that BFCache keeps one app auth token user per domain, saved through
 * the application context. A user is fetched back only while its expiry text lies in the future. A
 * user with a null expiry is not fetched either. Removing a domain's user makes the later fetch
 * for that domain return null.
 */
package com.brivaza.bfsdk

import android.content.Context
import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BFCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Only the token and expiry vary between users; the other fields are fixed.
     */
    private fun user(token: String, expires: String?) = AppAuthTokenUser(token, 7, "Fan", null, null, expires)

    @Test
    fun keepsTokenUserPerDomainAndDropsExpiredOne() {
        BFCache.saveLoggedInAppAuthTokenUser(context, user("live", "2999-01-01 00:00:00"), "a.example")
        BFCache.saveLoggedInAppAuthTokenUser(context, user("old", "2000-01-01 00:00:00"), "b.example")
        BFCache.saveLoggedInAppAuthTokenUser(context, user("never", null), "c.example")

        assertEquals("live", BFCache.fetchLoggedInAppAuthTokenUser(context, "a.example")?.token)
        assertNull(BFCache.fetchLoggedInAppAuthTokenUser(context, "b.example"))
        // A null expiry does not count as never expiring here: the fetch returns null.
        assertNull(BFCache.fetchLoggedInAppAuthTokenUser(context, "c.example"))

        BFCache.removeLoggedInAppAuthTokenUser(context, "a.example")
        assertNull(BFCache.fetchLoggedInAppAuthTokenUser(context, "a.example"))
    }
}
