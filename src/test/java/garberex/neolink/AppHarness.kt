package garberex.neolink

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import youtube.YouTubeServer

/** Runs the main looper, and waits on work that posts back from other threads, until [done]. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The condition is checked after each idle. So awaitMain { true } runs the main looper exactly
    // once.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // On timeout this throws IllegalStateException("timed out") instead of returning.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
}

/** The Dart UI's side of the engine's messenger: method calls and event streams, as Dart makes them. */
class DartEnd(private val messenger: BinaryMessenger) {
    /**
     * Any one of the three outcomes sets done. notImplemented shows up as errorCode
     * "NOT_IMPLEMENTED".
     */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var errorDetails: Any? = null
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; this.errorDetails = errorDetails; done = true
        }
        override fun notImplemented() { errorCode = "NOT_IMPLEMENTED"; done = true }
    }

    /** Sends the call and returns its reply, which may come later. */
    fun send(channel: String, method: String, args: Map<String, Any?>? = null) =
        Reply().also { MethodChannel(messenger, channel).invokeMethod(method, args, it) }

    /** Sends the call and waits for its reply. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null) =
        send(channel, method, args).also { reply -> awaitMain { reply.done } }

    /** Listens on an event channel; the list fills with the events as they come. */
    fun listen(channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        // Only element 1 of each message is kept as the event.
        messenger.setMessageHandler(channel) { message, _ -> events += (message as List<*>)[1] }
        // The handler is registered before "listen" is sent, so events sent from onListen are not
        // lost.
        call(channel, "listen")
        return events
    }
}

/**
 * The hosts' part of every test: the YouTube stand-in serving the catalog, the MediaPlayer host
 * knowing each source's media, NeoPlayerService created as Android does when the controller binds
 * it, and MainActivity launched, with the Dart end connected to its engine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    protected var service: ServiceController<NeoPlayerService>? = null
    protected lateinit var activity: ActivityController<MainActivity>
    protected lateinit var dart: DartEnd

    protected open val startsService = true

    @Before
    fun startApp() {
        // Every test points youtube.url at the local YouTubeServer.
        System.setProperty("youtube.url", YouTubeServer.start())
        // Every data source reports MEDIA_DURATION_MS of duration and prepares after a 100 ms
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 100) }
        // The service is created before launch so the controller can connect.
        // ControllerConnectionTest turns this off.
        if (startsService) startService()
        launch()
    }

    protected fun startService() {
        service = Robolectric.buildService(NeoPlayerService::class.java).create()
    }

    protected fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartEnd(activity.get().flutterEngine!!.dartMessenger)
        // This runs the looper once, so work posted during setup has finished before a test
        // starts.
        awaitMain { true }
    }

    /** Destroys the activity and the service, as when the app is closed. */
    protected fun closeApp() {
        activity.pause().stop().destroy()
        service?.destroy()
        service = null
    }

    @After
    fun stopApp() {
        // A test that already called closeApp has destroyed the activity, so it is not destroyed
        // twice.
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        // After closeApp the service is null, so this is skipped.
        service?.destroy()
    }

    companion object {
        /**
         * Tests treat this as the length of every track, 30 s.
         */
        const val MEDIA_DURATION_MS = 30_000
    }
}
