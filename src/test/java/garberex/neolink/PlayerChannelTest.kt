/*
 * Exercises PlayerChannel from Dart's side: playing streams and local files, transport calls,
 * retries and errors, the completion command, and the equalizer and Dolby effects read back from
 * AudioFXManager's own fields. It also covers spectrum bars on the visualizer stream, the
 * keep-screen-on flag, and commands arriving by broadcast and through the media session. State is
 * read with getCurrentState and events are collected from the event streams, while idleFor
 * advances the main looper's clock so the shadow player makes progress. ControllerConnectionTest
 * starts without the service, to check how calls wait for the MediaController and when they give
 * up.
 */
package garberex.neolink

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.media.audiofx.Visualizer
import android.os.Environment
import android.os.Looper
import android.view.WindowManager
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

class PlayerChannelTest : AppHarness() {

    /**
     * Advances the main looper's clock, running everything due before then, including the shadow
     * player's playback.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun play(vararg args: Pair<String, Any?>) = dart.call(PLAYER, "play", mapOf(*args))

    /**
     * Gives preparation 300 ms of looper time, then waits until a state event reports playing; the
     * play reply may already have arrived.
     */
    private fun playSong(events: List<Any?>): DartEnd.Reply {
        val reply = play("videoId" to SONG, "title" to "Midnight Ferris Wheel", "artist" to "Orrin Vale",
            "thumbnailUrl" to "http://127.0.0.1/thumb.jpg", "audioQuality" to "Normal (160kbps)")
        idleFor(300)
        awaitMain { events.any { it.isState(playing = true) } }
        return reply
    }

    private fun state() = dart.call(PLAYER, "getCurrentState").value as Map<*, *>

    /**
     * Matches state events only, and a null argument leaves that field unchecked.
     */
    private fun Any?.isState(playing: Boolean? = null, loading: Boolean? = null) = this is Map<*, *> &&
        this["type"] == "state" && (playing == null || this["isPlaying"] == playing) &&
        (loading == null || this["isLoading"] == loading)

    private fun List<Any?>.ofType(type: String) = filterIsInstance<Map<*, *>>().filter { it["type"] == type }

    /** The effect of type T that AudioFXManager holds on the player's audio session. */
    private inline fun <reified T> effect() = AudioFXManager::class.java.declaredFields
        .single { it.type == T::class.java }.apply { isAccessible = true }.get(null) as T

    @Test
    fun playStreamSendsEventsAndShowsNotification() {
        val events = dart.listen(PLAYER_EVENTS)
        val reply = playSong(events)

        assertTrue(reply.done); assertNull(reply.errorCode)
        // Both indices must exist and loading must come first: if no playing event arrived,
        // playingAt is -1 and 0 until -1 is empty, so the check fails.
        val loading = events.indexOfFirst { it.isState(loading = true) }
        val playingAt = events.indexOfFirst { it.isState(playing = true) }
        assertTrue(loading in 0 until playingAt)
        assertTrue(events.ofType("song_changed").any { it["videoId"] == SONG && it["title"] == "Midnight Ferris Wheel" })
        idleFor(600)
        // Progress reports the length the host provider gives every source, 30 000 ms, as a Long.
        assertTrue(events.ofType("progress").any { (it["duration"] as Long) == MEDIA_DURATION_MS.toLong() })

        val state = state()
        assertEquals(SONG, state["videoId"]); assertEquals("Orrin Vale", state["artist"]); assertEquals(true, state["isPlaying"])
        val manager = activity.get().getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Midnight Ferris Wheel", notification.extras.getCharSequence("android.title").toString())
    }

    @Test
    fun playDownloadedFileFallsBackToMusicFolder() {
        val music = activity.get().getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.apply { mkdirs() }
        val webm = File(music, "$SONG.webm").apply { writeBytes(ByteArray(4096)) }
        // The 100-byte m4a is skipped, while the 4096-byte webm is accepted; a 512-byte file is
        // refused in missingOrTinyFileIsInvalid.
        File(music, "$SONG.m4a").writeBytes(ByteArray(100)) // a truncated download is passed over
        // The device can play only the file that was really downloaded.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            if (source == DataSource.toDataSource(webm.absolutePath)) ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 100) else null
        }
        // The given path does not exist, and the provider knows only the webm, so playing at all
        // shows that the music folder's SONG.webm was chosen.
        val reply = play("videoId" to SONG, "localFilePath" to "/sdcard/missing.m4a", "title" to "Offline")
        idleFor(300)

        assertNull(reply.errorCode)
        assertEquals(true, state()["isPlaying"])
    }

    @Test
    fun missingOrTinyFileIsInvalid() {
        val events = dart.listen(PLAYER_EVENTS)
        val tiny = File(activity.get().filesDir, "tiny.mp3").apply { writeBytes(ByteArray(512)) }
        // A missing path and a 512-byte file both answer FILE_INVALID, and each also sends one
        // error event.
        for (path in listOf("/sdcard/none.mp3", tiny.absolutePath)) {
            val reply = play("videoId" to "noSuchVideo", "localFilePath" to path)
            assertEquals("FILE_INVALID", reply.errorCode)
        }
        assertEquals(2, events.ofType("error").size)
    }

    @Test
    fun transportActsOnThePlayer() {
        val events = dart.listen(PLAYER_EVENTS)
        playSong(events)

        dart.call(PLAYER, "pause")
        assertEquals(false, state()["isPlaying"])
        dart.call(PLAYER, "seek", mapOf("positionMs" to 12_000))
        // Seeking while paused reads back exactly 12 000.
        assertEquals(12_000L, state()["positionMs"])
        dart.call(PLAYER, "resume")
        idleFor(1000)
        assertEquals(true, state()["isPlaying"])
        // One second of looper time after resuming moves the position from 12 000 to at least 13
        // 000.
        assertTrue(state()["positionMs"] as Long >= 13_000L)
        dart.call(PLAYER, "stop")
        // stop resets the current videoId to an empty string, not to null.
        assertEquals(false, state()["isPlaying"]); assertEquals("", state()["videoId"])
    }

    @Test
    fun stopDuringStreamLookupKeepsThePlayerStopped() {
        // send rather than call, so the play is still looking up its stream when stop arrives.
        val reply = dart.send(PLAYER, "play", mapOf("videoId" to SONG, "title" to "Midnight Ferris Wheel"))
        dart.call(PLAYER, "stop")
        awaitMain { reply.done }
        idleFor(300)
        // The lookup finishes after stop, and the player must not start from it.
        assertEquals(false, state()["isPlaying"]); assertEquals("", state()["videoId"])
    }

    @Test
    fun networkErrorRetriesOnceThenReachesDart() {
        // Fetching the stream URL first lets the shadow player be told to fail on exactly that
        // source.
        val url = dart.call(EXTRACTOR, "extractStream", mapOf("videoId" to SONG)).value.let { (it as Map<*, *>)["audioUrl"] as String }
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException("connection refused"))
        val events = dart.listen(PLAYER_EVENTS)
        play("videoId" to SONG, "title" to "Midnight Ferris Wheel")
        // The first failure is retried, so no error reaches Dart straight away.
        assertTrue(events.ofType("error").isEmpty())

        // 1600 ms of looper time lets the retry run; the error event appears only after it fails
        // too, and a further 3000 ms shows no second report.
        idleFor(1600)
        awaitMain { events.ofType("error").isNotEmpty() }
        assertEquals(listOf("Stream unavailable. Check your connection."), events.ofType("error").map { it["message"] })
        idleFor(3000)
        assertEquals(1, events.ofType("error").size)
    }

    @Test
    fun trackEndSendsCompleted() {
        val events = dart.listen(PLAYER_EVENTS)
        playSong(events)
        // Running 500 ms past the 30 000 ms media length ends the track.
        idleFor(MEDIA_DURATION_MS + 500L)
        assertTrue(events.ofType("command").any { it["command"] == "ACTION_COMPLETED" })
        assertEquals(false, state()["isPlaying"])
    }

    @Test
    fun equalizerGetsMillibelsAndKeepsCurveOnNewSession() {
        // Decibel values reach the equalizer as millibels, times 100: 3.5 becomes 350 and 1.25
        // becomes 125; only the first five bands are read back.
        dart.call(PLAYER, "setEqualizerBands", mapOf("bands" to listOf(3.5, -2.0, 0.0, 1.25, 6.0, 9.0)))
        val levels = { val eq = effect<Equalizer>(); (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() } }
        assertEquals(listOf(350, -200, 0, 125, 600), levels())

        // Closing and reopening builds a new player and audio session, and the stored curve is
        // applied to the new equalizer.
        closeApp(); startService(); launch()
        assertEquals(listOf(350, -200, 0, 125, 600), levels())

        dart.call(PLAYER, "setDolbyPreset", mapOf("preset" to "Rock"))
        dart.call(PLAYER, "enableDolby", mapOf("enable" to true))
        // With Dolby on, the Rock preset's gains replace the custom curve.
        assertEquals(listOf(500, 300, -100, -200, 200), levels())
    }

    @Test
    fun dolbySwitchesEffectsAndPersists() {
        dart.call(PLAYER, "setDolbyPreset", mapOf("preset" to "Bass Boost"))
        dart.call(PLAYER, "enableDolby", mapOf("enable" to true))
        assertEquals(true, dart.call(PLAYER, "getDolbyState").value)
        // Strengths use the Android effects' 0 to 1000 scale: the Bass Boost preset sets bass
        // boost to the top of that scale and the virtualizer to 300.
        assertEquals(1000, effect<BassBoost>().roundedStrength.toInt())
        assertEquals(300, effect<Virtualizer>().roundedStrength.toInt())
        assertTrue(effect<LoudnessEnhancer>().enabled)

        closeApp(); startService(); launch()
        // The Dolby flag survives the restart and turns the effects back on for the new session.
        assertEquals(true, dart.call(PLAYER, "getDolbyState").value)
        assertTrue(effect<BassBoost>().enabled)

        dart.call(PLAYER, "enableDolby", mapOf("enable" to false))
        assertFalse(effect<BassBoost>().enabled)
    }

    @Test
    fun unknownPresetFallsBackToCinemaGains() {
        dart.call(PLAYER, "enableDolby", mapOf("enable" to true))
        // A preset name with no entry gets the Cinema gains and a bass boost of 500.
        dart.call(PLAYER, "setDolbyPreset", mapOf("preset" to "Concert Hall"))
        val eq = effect<Equalizer>()
        assertEquals(listOf(300, 200, 100, 0, 100), (0 until 5).map { eq.getBandLevel(it.toShort()).toInt() })
        assertEquals(500, effect<BassBoost>().roundedStrength.toInt())
    }

    @Test
    fun spectrumBarsReachDart() {
        val bars = dart.listen(VISUALIZER)
        // Band i's bins have a real part of 4 * i, so its bar is 1.5 times that, clamped to 127.
        val visualizer = Shadow.extract<ShadowVisualizer>(effect<Visualizer>())
        visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int {
                // Only even indices, the real parts, are set, and bin k gets 4 * (k / 16), so
                // every 16 bins share one value.
                for (k in 0 until fft.size / 2) fft[2 * k] = (4 * (k / 16)).toByte()
                return Visualizer.SUCCESS
            }
        })
        visualizer.triggerDataCapture()
        awaitMain { bars.isNotEmpty() }
        // Bar i is 1.5 × 4i = 6i, so bar 21 is 126, while bar 22 would be 132 and is clamped to
        // 127; a single capture sends exactly one array.
        assertEquals((0 until 32).map { minOf(6 * it, 127) }, (bars.single() as ByteArray).map { it.toInt() })
    }

    @Test
    fun keepScreenOnFollowsTheWindowFlag() {
        // Keeps only the keep-screen-on bit of the window flags.
        val flags = { activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        dart.call(PLAYER, "setKeepScreenOn", mapOf("enabled" to true))
        assertTrue(flags() != 0)
        dart.call(PLAYER, "setKeepScreenOn", mapOf("enabled" to false))
        assertEquals(0, flags())
    }

    @Test
    fun commandsReachDart() {
        val events = dart.listen(PLAYER_EVENTS)
        val context = activity.get()
        // One command arrives by broadcast; the other two come through a MediaController on
        // NeoPlayerService, whose next and previous are forwarded as commands.
        context.sendBroadcast(Intent("com.garberex.PLAYER_COMMAND").setPackage(context.packageName).putExtra("command", "ACTION_PLAY_PAUSE"))
        val token = SessionToken(context, ComponentName(context, NeoPlayerService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        awaitMain { future.isDone }
        future.get().seekToNext()
        future.get().seekToPrevious()
        awaitMain { events.ofType("command").size == 3 }
        assertEquals(listOf("ACTION_PLAY_PAUSE", "ACTION_NEXT", "ACTION_PREVIOUS"), events.ofType("command").map { it["command"] })

        // A closed app's channel takes no more commands.
        closeApp()
        // Sent through the application context because the activity is destroyed; the count
        // staying at 3 shows nothing was forwarded.
        context.applicationContext.sendBroadcast(Intent("com.garberex.PLAYER_COMMAND").setPackage(context.packageName).putExtra("command", "ACTION_PLAY_PAUSE"))
        awaitMain { true }
        assertEquals(3, events.ofType("command").size)
    }

    companion object {
        const val PLAYER = "neo_music/player"
        const val PLAYER_EVENTS = "neo_music/player_events"
        const val VISUALIZER = "neo_music/visualizer"
        const val EXTRACTOR = "neo_music/extractor"
        const val SONG = "FerrisWheel"
    }
}

/** Calls made before NeoPlayerService runs wait for the controller, or fail once its retries end. */
class ControllerConnectionTest : AppHarness() {
    /**
     * No service at start, so the controller has nothing to connect to.
     */
    override val startsService = false

    @Test
    fun queuedCallsAreAnsweredOnceConnected() {
        // pause is held without an answer, while getDolbyState and getCurrentState answer at once
        // with their defaults.
        val pause = dart.send(PlayerChannelTest.PLAYER, "pause")
        assertFalse(pause.done)
        assertEquals(false, dart.call(PlayerChannelTest.PLAYER, "getDolbyState").value)
        assertEquals("", (dart.call(PlayerChannelTest.PLAYER, "getCurrentState").value as Map<*, *>)["videoId"])

        startService()
        // 700 ms of looper time lets the controller connect and answer the held pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertTrue(pause.done); assertNull(pause.errorCode)
    }

    @Test
    fun callsFailWhenTheServiceNeverComes() {
        val pause = dart.send(PlayerChannelTest.PLAYER, "pause")
        // The wait covers five periods of 600 ms plus 100, which is enough for the retries to run
        // out before CONTROLLER_FAILED is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * 600 + 100))
        assertEquals("CONTROLLER_FAILED", pause.errorCode)
    }
}
