/*
 * Bridges the Flutter player UI to the Media3 session in NeoPlayerService. Method-channel calls
 * become MediaController actions. Controller callbacks, service commands and broadcast commands
 * return to Flutter as typed maps on the event channel, and FFT bars go out on a separate
 * visualizer channel. The controller connects asynchronously with retries, and calls that arrive
 * before it is ready are queued and then replayed in order. A play call first shows a placeholder
 * item with metadata, then resolves a local file or a stream URL in a main-thread coroutine, and
 * stream failures get one delayed automatic retry. dispose undoes all of this once.
 */
package garberex.neolink

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import com.google.android.gms.cast.framework.CastContext
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Flutter ↔ Android bridge for the Media3 player.
 */
class PlayerChannel(
    private val context: Context,
    private val methodChannel: MethodChannel,
    private val eventChannel: EventChannel,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * These names must match the channel names used on the Flutter side, or calls and events never
     * connect.
     */
    companion object {
        const val METHOD_CHANNEL_NAME = "neo_music/player"
        const val EVENT_CHANNEL_NAME  = "neo_music/player_events"
        const val VISUALIZER_CHANNEL_NAME = "neo_music/visualizer"
    }

    /**
     * Log tag shared by every log call in this class.
     */
    private val TAG = "PlayerChannel"
    /**
     * Coroutines run on the main thread, so they can touch the controller and the event sinks
     * directly. SupervisorJob keeps one failed coroutine from cancelling the others, and dispose
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // MediaController connects to NeoPlayerService's session.
    private var mediaController: MediaController? = null
    /**
     * Kept so that dispose can release the connection, whether or not it has finished connecting.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null while Flutter has no listener. Every send uses a safe call, so events sent in that
     * state are simply dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Set and cleared only by the visualizer channel's own stream handler, separate from the
     * player event sink.
     */
    private var visualizerEventSink: EventChannel.EventSink? = null
    /**
     * Unlike the other two channels, this one is created here from the messenger, so dispose must
     * detach its handler itself.
     */
    private val visualizerChannel = EventChannel(messenger, VISUALIZER_CHANNEL_NAME)

    /**
     * Becomes true only after a successful connection and never goes back to false. onMethodCall
     * checks it together with mediaController.
     */
    private var isControllerReady = false
    /**
     * Main-looper handler for progress ticks, controller reconnects and forwarded events. dispose
     * clears everything posted here in one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 500 ms, so progress events keep flowing until onIsPlayingChanged(false)
     * or dispose removes it.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            sendProgressUpdate()
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Calls received before the controller connects, held with their results. Each result is
     * answered exactly once: by the replay on success, or with CONTROLLER_FAILED after the last
     * retry.
     */
    private val pendingCalls = mutableListOf<Pair<MethodCall, MethodChannel.Result>>()

    // ─── External command receiver ────────────────────────────────────────────
    private val commandReceiver = object : android.content.BroadcastReceiver() {
        // Intents without a "command" extra are ignored. Valid ones use the same event shape as
        // service commands, so Flutter handles both the same way.
        override fun onReceive(context: Context, intent: android.content.Intent?) {
            val command = intent?.getStringExtra("command") ?: return
            eventSink?.success(mapOf("type" to "command", "command" to command))
        }
    }

    /**
     * Together with lastLocalFilePath, this tells onPlayerError whether the current item was a
     * stream that can be looked up again.
     */
    private var lastVideoId: String? = null
    /** Counts play and stop calls, so a stream lookup that a later one overtook is dropped. */
    private var playRequest = 0
    /**
     * Non-null means the last play was offline, and offline playback is never auto-retried.
     */
    private var lastLocalFilePath: String? = null

    /**
     * The channel handlers are attached before the controller starts connecting, so calls that
     * arrive early are queued rather than lost.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
        // The sink is stored only while Flutter listens. The FFT listener below checks it on every
        // post.
        visualizerChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { visualizerEventSink = events }
            override fun onCancel(arguments: Any?) { visualizerEventSink = null }
        })
        // Each 32-bar FFT array reaches Flutter on the main thread.
        AudioFXManager.fftListener = { bars -> handler.post { visualizerEventSink?.success(bars) } }

        // From API 33, a runtime receiver must declare its export state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(commandReceiver, IntentFilter("com.garberex.PLAYER_COMMAND"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Before API 33 a runtime receiver is exported; the signature permission keeps it to this app.
            context.registerReceiver(commandReceiver, IntentFilter("com.garberex.PLAYER_COMMAND"), "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }

        // Forward commands from NeoPlayerService to Flutter on the main thread.
        NeoPlayerService.setCommandListener { command ->
            handler.post {
                eventSink?.success(mapOf("type" to "command", "command" to command))
            }
        }

        // This runs last because its completion listener may replay queued calls, which need the
        // listeners and channels above to be in place.
        initializeController()
    }

    private fun initializeController(retryCount: Int = 0) {
        // The token points at NeoPlayerService, so connecting binds to that service's session.
        val sessionToken = SessionToken(context, ComponentName(context, NeoPlayerService::class.java))
        // buildAsync returns right away. The connection result arrives only in the listener below.
        controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        controllerFuture?.addListener({
            try {
                // get() throws if the connection failed, which sends control to the retry branch.
                mediaController = controllerFuture?.get()
                isControllerReady = true
                setupControllerListener()
                // A copy is taken and the list cleared before replaying. The replayed calls now
                // see a ready controller and are handled directly, not queued again.
                val toProcess = pendingCalls.toList()
                pendingCalls.clear()
                for ((call, result) in toProcess) onMethodCall(call, result)
            } catch (e: Exception) {
                // retryCount counts from 0, so the log shows attempts starting at 1.
                android.util.Log.e(TAG, "Failed to build MediaController (attempt ${retryCount + 1}): ${e.message}")
                // Up to five reconnects, 600 ms apart, give six attempts in all. Example: the
                // attempt with retryCount 5 fails, 5 < 5 is false, and every queued call gets an
                // error.
                if (retryCount < 5) {
                    handler.postDelayed({
                        android.util.Log.d(TAG, "Retrying MediaController connection…")
                        initializeController(retryCount + 1)
                    }, 600)
                } else {
                    // Queued calls are failed only after the final attempt. Calls that arrive
                    // between attempts are still queued and share the next outcome.
                    val toProcess = pendingCalls.toList()
                    pendingCalls.clear()
                    for ((_, result) in toProcess)
                        result.error("CONTROLLER_FAILED", "MediaController failed to connect after retries", null)
                }
            }
        }, MoreExecutors.directExecutor())
    }

    /**
     * Auto-retries spent on the current stream. It is reset by play, stop, READY, ENDED, and any
     * error that is reported instead of retried.
     */
    private var retryAttempt = 0

    /**
     * Called once, right after connecting. It turns controller callbacks into event-channel maps.
     */
    private fun setupControllerListener() {
        mediaController?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                sendStateUpdate()
                // The end of a track is reported with the same "command" event shape as
                // notification and broadcast commands.
                if (playbackState == Player.STATE_ENDED) {
                    retryAttempt = 0
                    eventSink?.success(mapOf("type" to "command", "command" to "ACTION_COMPLETED"))
                }
                if (playbackState == Player.STATE_READY) {
                    retryAttempt = 0
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                sendStateUpdate()
                // The progress loop runs only while playing. Each true transition starts it again
                // after the false transition removed it.
                if (isPlaying) handler.post(progressRunnable) else handler.removeCallbacks(progressRunnable)
            }
            // Fires for every item change, including the placeholder set by play. Missing metadata
            // fields are sent as empty strings.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                mediaItem?.let {
                    val meta = it.mediaMetadata
                    eventSink?.success(mapOf(
                        "type" to "song_changed",
                        "videoId" to it.mediaId,
                        "title" to (meta.title?.toString() ?: ""),
                        "artist" to (meta.artist?.toString() ?: ""),
                        "thumbnailUrl" to (meta.artworkUri?.toString() ?: "")
                    ))
                }
            }
            // The error is logged in full here. Flutter receives only userMessage, and only when
            // no auto-retry is taken.
            override fun onPlayerError(error: PlaybackException) {
                android.util.Log.e(TAG, "Player error [${error.errorCode}]: ${error.message}", error)
                // Maps known Media3 error codes to user text. Any other code falls through to the
                // raw exception message.
                val userMessage = when {
                    error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
                        "Downloaded file not found. Please re-download the song."
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION ->
                        "Permission denied reading audio file."
                    error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                        "Stream unavailable. Check your connection."
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
                        "Downloaded file is corrupted. Please re-download."
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                        "Stream unavailable. Check your connection."
                    error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                        "Audio format not supported on this device."
                    else -> "Playback error: ${error.message ?: "Unknown error"}"
                }

                // The auto-retry needs a network-type error, no retry yet for this play, a known
                // video id, and no local file. Example: a first bad HTTP status on a stream
                // retries; a second one falls to the error branch.
                if ((error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) &&
                    retryAttempt < 1 && lastVideoId != null && lastLocalFilePath == null) {

                    retryAttempt++
                    android.util.Log.d(TAG, "Auto-retrying stream for $lastVideoId (attempt $retryAttempt)")
                    // The current request number is captured, so a play or stop during the 1.5 s
                    // wait cancels the retry.
                    val request = playRequest
                    scope.launch {
                        delay(1500) // 1.5 second delay before retry
                        if (request == playRequest) retryLastStream()
                    }
                } else {
                    retryAttempt = 0
                    eventSink?.success(mapOf("type" to "error", "message" to userMessage))
                }
            }
        })
    }

    /**
     * Looks the stream up again for lastVideoId and replaces the current item. The returns at the
     * top mean there is nothing to retry without a video id or a controller.
     */
    private fun retryLastStream() {
        val videoId = lastVideoId ?: return
        val controller = mediaController ?: return
        // Captured again, because another play or stop may start while the lookup is suspended.
        val request = playRequest
        scope.launch {
            try {
                // Flutter gets a loading state at once, since the lookup can take noticeable time.
                eventSink?.success(mapOf("type" to "state", "isLoading" to true, "isPlaying" to false))
                // Use Normal quality as base for the fallback retry
                val streamResult = YtStreamExtractor.extractStream(videoId, "Normal (160kbps)")
                // A newer play or stop happened during the lookup, so this result is dropped.
                if (request != playRequest) return@launch
                // The replacement item carries only the id and URI, without the title, artist or
                // artwork that play set.
                val fallbackItem = MediaItem.Builder().setMediaId(videoId)
                    .setUri(streamResult.audioUrl)
                    .setMimeType("audio/webm")
                    .build()
                controller.setMediaItem(fallbackItem)
                controller.prepare()
                controller.play()
            } catch (e: Exception) {
                // A retry failure is reported to Flutter and never retried again, because
                // retryAttempt is already 1.
                android.util.Log.e(TAG, "Retry failed", e)
                eventSink?.success(mapOf("type" to "error", "message" to "Stream retry failed: ${e.message}"))
            }
        }
    }

    /**
     * The suffix match ignores case, so ".MP3" gives the same result. Null means the file item
     * below is built without a MIME type.
     */
    private fun getMimeTypeForFile(path: String): String? = when {
        path.endsWith(".mp3", true) -> "audio/mpeg"
        path.endsWith(".m4a", true) -> "audio/mp4a-latm"
        path.endsWith(".webm", true) -> "audio/webm"
        path.endsWith(".ogg", true) -> "audio/ogg"
        path.endsWith(".flac", true) -> "audio/flac"
        path.endsWith(".wav", true) -> "audio/wav"
        path.endsWith(".opus", true) -> "audio/opus"
        else -> null
    }

    /**
     * 1024 bytes is the same threshold used in play's path fallback. Smaller files are treated
     * as corrupt downloads, not as playable audio.
     */
    private fun isAudioFileValid(file: File): Boolean {
        // Existence is checked first, so the later checks log a specific reason only for files
        // that are really there.
        if (!file.exists()) {
            android.util.Log.e(TAG, "File does not exist: ${file.absolutePath}")
            return false
        }
        if (!file.canRead()) {
            android.util.Log.e(TAG, "File is not readable: ${file.absolutePath}")
            return false
        }
        // The length is in bytes. Example: a 900-byte file exists and is readable but still fails
        // here.
        if (file.length() < 1024) {
            android.util.Log.e(TAG, "File too small (${file.length()} bytes) — likely corrupted: ${file.absolutePath}")
            return false
        }
        return true
    }

    /**
     * Every result is answered exactly once: directly, from a coroutine for play, or later through
     * the pending queue.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val controller = mediaController
        // Before connecting, only the two state queries get immediate answers, the second with
        // zero and empty defaults. Every other call waits in pendingCalls.
        if (!isControllerReady || controller == null) {
            when (call.method) {
                "getDolbyState" -> result.success(DolbyAtmosManager.isEnabled.value)
                "getCurrentState" -> result.success(mapOf(
                    "positionMs" to 0L, "durationMs" to 0L, "isPlaying" to false,
                    "title" to "", "artist" to "", "thumbnailUrl" to "", "videoId" to ""))
                else -> { android.util.Log.d(TAG, "Controller not ready — queuing: ${call.method}"); pendingCalls.add(call to result) }
            }
            return
        }

        when (call.method) {
            "play" -> {
                // A missing videoId becomes an empty string and is still used as the media id and
                // in fallback file names.
                val videoId = call.argument<String>("videoId") ?: ""
                val localFilePath = call.argument<String>("localFilePath")
                val title = call.argument<String>("title") ?: ""
                val artist = call.argument<String>("artist") ?: ""
                val thumbnailUrl = call.argument<String>("thumbnailUrl") ?: ""
                // Defaults to the same quality label that retryLastStream uses.
                val audioQuality = call.argument<String?>("audioQuality") ?: "Normal (160kbps)"

                // These values are stored before any async work, so onPlayerError and
                // retryLastStream see the newest play even while its lookup is running.
                lastVideoId = videoId
                lastLocalFilePath = localFilePath
                retryAttempt = 0
                // Pre-increment gives this play a unique number. Example: play A gets 1, play B
                // gets 2 before A's lookup returns, and A's coroutine then sees 1 != 2 and stops.
                val request = ++playRequest

                val mediaMetadata = MediaMetadata.Builder().apply {
                    setTitle(title); setDisplayTitle(title); setArtist(artist)
                    setAlbumTitle(artist)
                    // An empty thumbnail gives no artwork instead of an empty URI.
                    setArtworkUri(if (thumbnailUrl.isNotEmpty()) Uri.parse(thumbnailUrl) else null)
                }.build()

                // This item is only a carrier for metadata so the session can show the track
                // before any audio source exists. It is never prepared and is replaced once the
                // real source is known.
                val placeholderItem = MediaItem.Builder()
                    .setMediaId(videoId)
                    .setUri("http://127.0.0.1/loading")
                    .setMediaMetadata(mediaMetadata)
                    .build()
                controller.setMediaItem(placeholderItem)
                controller.sendCustomCommand(SessionCommand("REFRESH_NOTIFICATION", Bundle.EMPTY), Bundle.EMPTY) // Show notification instantly

                scope.launch {
                    try {
                        // Show Loading UI State
                        eventSink?.success(mapOf("type" to "state", "isLoading" to true, "isPlaying" to false))

                        // A non-null localFilePath selects offline mode even when that file is
                        // missing, because the fallbacks below search by videoId.
                        if (localFilePath != null) {
                            // OFFLINE MODE: Play from local file
                            var file = File(localFilePath)
                            
                            // Fall back to the app's Music directory
                            val musicDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                ?: File(context.filesDir, "Music")
                                
                            // Each fallback is tried only if the previous candidate is missing or
                            // under 1024 bytes. Example: the given path is missing and id.m4a
                            // holds 5000 bytes, so .m4a is used and .webm is never checked.
                            if (!file.exists() || file.length() < 1024) {
                                file = File(musicDir, "$videoId.m4a")
                            }
                            if (!file.exists() || file.length() < 1024) {
                                file = File(musicDir, "$videoId.webm")
                            }

                            // This also checks readability, which the fallback tests above skip.
                            // If all candidates fail, the .webm path is the one logged.
                            if (!isAudioFileValid(file)) {
                                android.util.Log.e(TAG, "Offline file invalid: ${file.absolutePath}")
                                // The failure goes both to the event stream and to the call
                                // result, so listeners and the caller each see it.
                                eventSink?.success(mapOf("type" to "error", "message" to "Downloaded file not found or corrupted. Please re-download."))
                                result.error("FILE_INVALID", "Downloaded file not found or corrupted. Please re-download.", null)
                                return@launch
                            }

                            android.util.Log.d(TAG, "🎵 OFFLINE mode: ${file.absolutePath} (${file.length()} bytes)")
                            val fileUri = Uri.fromFile(file)
                            val mimeType = getMimeTypeForFile(file.absolutePath)
                            val fileMediaItem = MediaItem.Builder()
                                .setMediaId(videoId)
                                .setUri(fileUri)
                                .setMediaMetadata(MediaMetadata.Builder()
                                    .setTitle(title).setDisplayTitle(title).setArtist(artist)
                                    .setAlbumTitle(artist)
                                    .setArtworkUri(if (thumbnailUrl.isNotEmpty()) Uri.parse(thumbnailUrl) else null)
                                    .build()
                                ).apply { if (mimeType != null) setMimeType(mimeType) }
                                .build()
                            
                            // This replaces the placeholder. Prepare and play follow, because
                            // setMediaItem alone does not start playback.
                            controller.setMediaItem(fileMediaItem)
                            controller.prepare(); controller.play()
                            
                            // Force notification refresh immediately after play
                            controller.sendCustomCommand(SessionCommand("REFRESH_NOTIFICATION", Bundle.EMPTY), Bundle.EMPTY)
                            result.success(null)

                        } else {
                            // ONLINE MODE: Stream via YouTube extractor
                            android.util.Log.d(TAG, "🌐 STREAM mode: videoId=$videoId quality=$audioQuality")
                            // Suspends the coroutine on the main thread until the URL is resolved.
                            // Exceptions go to the catch below.
                            val streamResult = YtStreamExtractor.extractStream(videoId, audioQuality)
                            // An overtaken play still completes its call successfully and
                            // refreshes the state, but leaves the player alone.
                            if (request != playRequest) { sendStateUpdate(); result.success(null); return@launch }
                            val mediaItem = MediaItem.Builder().setMediaId(videoId)
                                .setUri(streamResult.audioUrl)
                                .setMimeType("audio/webm")
                                .setMediaMetadata(MediaMetadata.Builder()
                                    .setTitle(title).setDisplayTitle(title).setArtist(artist)
                                    .setAlbumTitle(artist)
                                    .setArtworkUri(Uri.parse(thumbnailUrl))
                                    .build()
                                ).build()
                            // This replaces the placeholder with the resolved stream, tagged as
                            // WebM audio.
                            controller.setMediaItem(mediaItem)
                            controller.prepare(); controller.play()
                            
                            // Force notification refresh immediately after play
                            controller.sendCustomCommand(SessionCommand("REFRESH_NOTIFICATION", Bundle.EMPTY), Bundle.EMPTY)
                            result.success(null)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e(TAG, "Play failed", e)
                        // Matches text in the exception message. "403" is checked before
                        // "network", so a message containing both counts as an expired URL.
                        val userMsg = when {
                            e.message?.contains("403") == true -> "Stream URL expired. Please retry."
                            e.message?.contains("network")  == true -> "Network error. Check your connection."
                            else -> "Playback failed: ${e.message}"
                        }
                        eventSink?.success(mapOf("type" to "error", "message" to userMsg))
                        // Both the event stream and the caller receive the same message.
                        result.error("PLAY_FAILED", userMsg, null)
                    }
                }
            }
            "pause" -> { controller.pause(); result.success(null) }
            "resume" -> { controller.play(); result.success(null) }
            "seek" -> { controller.seekTo(call.argument<Int>("positionMs")?.toLong() ?: 0); result.success(null) }
            "stop" -> { controller.stop(); controller.clearMediaItems(); retryAttempt=0; playRequest++; result.success(null) }

            "getCurrentState" -> {
                // With no current item, every metadata field below is sent as an empty string.
                val mediaItem = controller.currentMediaItem
                val meta = mediaItem?.mediaMetadata
                result.success(mapOf(
                    "positionMs"    to controller.currentPosition,
                    "durationMs"    to controller.duration.coerceAtLeast(0),
                    "isPlaying"     to controller.isPlaying,
                    "title"         to (meta?.title?.toString() ?: ""),
                    "artist"        to (meta?.artist?.toString() ?: ""),
                    "thumbnailUrl"  to (meta?.artworkUri?.toString() ?: ""),
                    "videoId"       to (mediaItem?.mediaId ?: "")
                ))
            }

            // ── EQ band command: forward to AudioFXManager ──────────────
            "setEqualizerBands" -> {
                // A missing list is passed on as empty, and AudioFXManager decides what that
                // means.
                val bands = call.argument<List<Double>>("bands") ?: emptyList()
                AudioFXManager.setCustomEqualizer(bands)
                result.success(null)
            }

            // ── Dolby Atmos ──────────────────────────────────────────────
            "enableDolby" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                // The value travels in the args Bundle. The SessionCommand itself carries no
                // extras.
                val args = Bundle().apply { putBoolean("enable", enable) }
                controller.sendCustomCommand(SessionCommand("ENABLE_DOLBY", Bundle.EMPTY), args)
                result.success(null)
            }
            "setDolbyPreset" -> {
                // A missing preset defaults to "Cinema".
                val preset = call.argument<String>("preset") ?: "Cinema"
                val args = Bundle().apply { putString("preset", preset) }
                controller.sendCustomCommand(SessionCommand("SET_PRESET", Bundle.EMPTY), args)
                result.success(null)
            }
            "getDolbyState" -> result.success(DolbyAtmosManager.isEnabled.value)

            "setKeepScreenOn" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                // Only an Activity has a window. With any other context the flag is left alone,
                // but the call still succeeds.
                if (context is Activity) {
                    if (enabled) {
                        context.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        context.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
                result.success(null)
            }

            "setCastVolume" -> {
                // A missing volume becomes 0, which mutes the output.
                val volume = call.argument<Double>("volume")?.toFloat() ?: 0f
                val castContext = CastContext.getSharedInstance(context)
                try {
                    val session = castContext.sessionManager.currentCastSession
                    if (session != null) {
                        // With an active Cast session, the value goes to the receiver unchanged.
                        session.setVolume(volume.toDouble())
                    } else {
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
                        val maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
                        // Without Cast, the volume is scaled to the device's music-stream steps
                        // and truncated. Example: 0.5 with a maximum of 15 gives 7.5, which
                        // becomes 7.
                        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, (volume * maxVolume).toInt(), 0)
                    }
                } catch (e: Exception) {
                    // Failures are only logged, so the call below always succeeds.
                    android.util.Log.e(TAG, "Error setting cast volume", e)
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * isLoading is true only while buffering. Idle and ended both report it as false.
     */
    private fun sendStateUpdate() {
        val controller = mediaController ?: return
        eventSink?.success(mapOf(
            "type" to "state",
            "isPlaying" to controller.isPlaying,
            "isLoading" to (controller.playbackState == Player.STATE_BUFFERING)
        ))
    }

    /**
     * Called by progressRunnable every 500 ms while playing. The duration is clamped for the same
     * reason as in getCurrentState.
     */
    private fun sendProgressUpdate() {
        val controller = mediaController ?: return
        eventSink?.success(mapOf(
            "type" to "progress",
            "position" to controller.currentPosition,
            "duration" to controller.duration.coerceAtLeast(0)
        ))
    }

    /**
     * The current state is sent right away, so a new listener does not wait for the next change.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events; sendStateUpdate()
    }
    /**
     * Later sends become no-ops through the null check on every use of eventSink.
     */
    override fun onCancel(arguments: Any?) { eventSink = null }

    /**
     * Call this once per instance. It undoes the single receiver registration and channel
     * attachment made in init.
     */
    fun dispose() {
        // The channels are detached first, so no new calls or listeners arrive during teardown.
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        visualizerChannel.setStreamHandler(null)
        AudioFXManager.fftListener = null
        // removeCallbacksAndMessages(null) removes ALL pending runnables and messages
        // scheduled on this handler — including any postDelayed(retry) calls that
        // haven't fired yet.
        handler.removeCallbacksAndMessages(null)
        // Queued calls are dropped without a reply, because their channel is now detached.
        pendingCalls.clear()
        // Clear the command listener so dead Activity closures don't fire
        NeoPlayerService.setCommandListener(null)
        // This matches the registration in init. The receiver was registered once, so it can be
        // unregistered only once.
        context.unregisterReceiver(commandReceiver)
        // Cancels running stream lookups and any pending 1.5 s auto-retry along with them.
        scope.cancel()
        // Releasing the future also releases a controller that is already connected.
        controllerFuture?.let { MediaController.releaseFuture(it) }
    }
}
