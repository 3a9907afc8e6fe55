/*
 * Checks the device channel and cast volume against Robolectric's MediaRouter. Routes added to or
 * removed from the router show up as new route lists on the connect event stream, and selecting a
 * route marks it connected. setCastVolume changes the music stream until a cast route is selected;
 * after that, it changes the cast session's volume and leaves the stream alone.
 */
package garberex.neolink

import android.content.Context
import android.media.AudioManager
import android.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DevicesTest : AppHarness() {

    private val router get() = activity.get().getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter

    /** Adds a route the way a Cast provider does. */
    private fun addCastRoute(name: String) = router.createUserRoute(router.createRouteCategory("Cast", false)).apply {
        setName(name); setDescription("Google Cast"); router.addUserRoute(this)
    }

    /**
     * Each event carries the whole route list, so the latest one describes the current routes.
     */
    private fun List<Any?>.routes() = (last() as List<*>).map { it as Map<*, *> }

    private fun selectRoute(routeId: String) = dart.call("neo_music/connect", "selectRoute", mapOf("routeId" to routeId)).value

    @Test
    fun routesAreListedUpdatedAndSelected() {
        val events = dart.listen("neo_music/connect_events")
        awaitMain { events.isNotEmpty() }
        // Before any route is added, only the phone's own local route is listed.
        assertEquals(listOf("Phone" to "local"), events.routes().map { it["name"] to it["type"] })

        shadowOf(router).addBluetoothRoute()
        val cast = addCastRoute("Living Room TV")
        awaitMain { events.routes().size == 3 }
        val routes = events.routes()
        assertEquals(listOf("local", "bluetooth", "cast"), routes.map { it["type"] })

        val castId = routes.single { it["name"] == "Living Room TV" }["id"] as String
        assertEquals(true, selectRoute(castId))
        awaitMain { events.routes().single { it["id"] == castId }["isConnected"] == true }
        // An unknown id answers false rather than an error.
        assertEquals(false, selectRoute("no-such-route"))

        router.removeUserRoute(cast)
        awaitMain { events.routes().size == 2 }
    }

    @Test
    fun castVolumeGoesToMusicStreamOrCastSession() {
        val audio = activity.get().getSystemService(AudioManager::class.java)!!
        dart.call("neo_music/player", "setCastVolume", mapOf("volume" to 0.5))
        // With no cast route selected, the volume lands on STREAM_MUSIC.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val events = dart.listen("neo_music/connect_events")
        addCastRoute("Kitchen Speaker")
        awaitMain { events.isNotEmpty() && events.routes().any { it["type"] == "cast" } }
        selectRoute(events.routes().single { it["type"] == "cast" }["id"] as String)
        awaitMain { true }
        dart.call("neo_music/player", "setCastVolume", mapOf("volume" to 0.3))

        // After the cast route is selected, the volume goes to the cast session, and the music
        // stream keeps its earlier value of 7.
        assertEquals(0.3, CastContext.getSharedInstance(activity.get()).sessionManager.currentCastSession!!.volume, 1e-6)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
