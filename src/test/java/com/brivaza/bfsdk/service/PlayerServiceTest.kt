/*
 * Checks the SDK's player service and its connection under Robolectric. A bound service saves the
 * player position to the broadcast cache, and a connection keeps or drops its context key at stop
 * depending on picture-in-picture. Destroying the service releases the ExoPlayer behind its media
 * session. An observer added before binding sees the unbound state and then the bound state.
 */
package com.brivaza.bfsdk.service

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.brivaza.bfsdk.BFCache
import com.brivaza.bfsdk.broadcast7
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun playerPositionIsSavedForTheBroadcast() {
        val controller = Robolectric.buildService(VCloudPlayerService::class.java).create()
        val service = controller.get()
        // Binding with the binding action must give the LocalBinder; the cast throws if onBind
        // returns any other binder type.
        val binder = service.onBind(Intent(SERVICE_CONNECTION_BINDING_ACTION)) as VCloudPlayerService.LocalBinder
        // Starts broadcast7 under "key" with an unset start time, which gives the service's
        // current player something to save for.
        binder.startBroadcastWhenReady(broadcast7, "key", null, null, C.TIME_UNSET)

        // The value saved here must come back unchanged from the cache.
        service.playerManager.currentPlayer.savePlayerCurrentPosition(42_000)

        // The cache is read by broadcast id 7 and a host-and-port string, so the saved position is
        // found only under that exact pair.
        assertEquals(42_000, BFCache.fetchBroadcastSeekPosition(context, 7, "127.0.0.1:8080"))
        controller.destroy() // releases the MediaSession, whose ID must stay unique in the process
    }

    @Test
    fun closingThePictureInPictureWindowStopsThePlayer() {
        // Takes a connection to RESUMED and then back to CREATED, the state a lifecycle enters at
        // onStop, with the picture-in-picture flag set beforehand.
        fun connectionAtStop(inPictureInPicture: Boolean): BFPlayerServiceConnection {
            val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }
            owner.lifecycle.currentState = Lifecycle.State.RESUMED
            return BFPlayerServiceConnection().apply {
                bindToContext(context)
                bindToLifeCycle(owner.lifecycle)
                setIsInPictureInPicture(inPictureInPicture)
                owner.lifecycle.currentState = Lifecycle.State.CREATED
            }
        }

        // A stop while in picture-in-picture clears the context key, whereas a stop outside it
        // keeps the key.
        assertNull(connectionAtStop(true).contextKey)
        assertNotNull(connectionAtStop(false).contextKey)
    }

    @Test
    fun destroyingTheServiceReleasesItsPlayer() {
        val controller = Robolectric.buildService(VCloudPlayerService::class.java).create()
        val player = controller.get().mediaSession.player as ExoPlayer
        controller.destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun anObserverTakenBeforeBindingSeesTheBinding() {
        val connection = BFPlayerServiceConnection()
        val bound = mutableListOf<Boolean>()
        connection.serviceBindingInfoLiveData.observeForever { bound += it.isBound }
        // Registers the service component so that Robolectric's bindService reports a connection,
        // here with a null binder.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, VCloudPlayerService::class.java), null)
        connection.bindToContext(context)
        // Connection callbacks are posted to the main looper, and idling it delivers the binding
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // The leading false is the value the LiveData already holds when observeForever attaches;
        // true follows once binding completes.
        assertEquals(listOf(false, true), bound)
    }
}
