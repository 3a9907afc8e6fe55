/*
 * Connects the Flutter method channel to YtStreamExtractor. The handler registers itself when
 * built and dispatches on the method name. Search, trending and stream extraction run in an IO
 * coroutine and post their reply to the main looper. The cache calls run and reply on the calling
 * thread. dispose detaches the handler again.
 */
package garberex.neolink

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * MethodChannel handler for the 'neo_music/extractor' channel.
 *
 * Calls YtStreamExtractor on demand and returns its results to Dart.
 */
class ExtractorChannel(
    private val channel: MethodChannel,
) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "neo_music/extractor"
    }

    private val TAG = "ExtractorChannel"
    /**
     * SupervisorJob keeps one failed request from cancelling the other running requests.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Flutter expects channel replies on the platform thread, so results from IO coroutines are
     * posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        channel.setMethodCallHandler(this)
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  FLUTTER → NATIVE
    // ═══════════════════════════════════════════════════════════════════════════

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            // ── Search YouTube ───────────────────────────────────────────
            "search" -> {
                val query = call.argument<String>("query")
                // Missing maxResults defaults to 20, here and in getTrending.
                val maxResults = call.argument<Int>("maxResults") ?: 20

                // A missing or blank query answers with an empty list, not an error, unlike
                // extractStream.
                if (query.isNullOrBlank()) {
                    result.success(emptyList<Map<String, Any>>())
                    return
                }

                scope.launch {
                    try {
                        val results = YtStreamExtractor.search(query, maxResults)
                        mainHandler.post { result.success(results) }
                    } catch (e: Exception) {
                        // Any exception becomes a SEARCH_FAILED error carrying its message and no
                        // details.
                        Log.e(TAG, "search failed for '$query': ${e.message}", e)
                        mainHandler.post {
                            result.error("SEARCH_FAILED", e.message, null)
                        }
                    }
                }
            }

            // ── Get Trending ─────────────────────────────────────────────
            "getTrending" -> {
                val maxResults = call.argument<Int>("maxResults") ?: 20

                scope.launch {
                    try {
                        val results = YtStreamExtractor.getTrending(maxResults)
                        mainHandler.post { result.success(results) }
                    } catch (e: Exception) {
                        Log.e(TAG, "getTrending failed: ${e.message}", e)
                        mainHandler.post {
                            result.error("TRENDING_FAILED", e.message, null)
                        }
                    }
                }
            }

            // ── Extract best audio stream URL ────────────────────────────
            "extractStream" -> {
                val videoId = call.argument<String>("videoId")
                if (videoId.isNullOrBlank()) {
                    result.error("INVALID_ARG", "videoId is required", null)
                    return
                }

                scope.launch {
                    try {
                        val streamResult = YtStreamExtractor.extractStream(videoId)
                        // The result is flattened into a map whose keys are the field names Dart
                        // reads.
                        val map = mapOf(
                            "audioUrl"       to streamResult.audioUrl,
                            "mimeType"       to streamResult.mimeType,
                            "bitrate"        to streamResult.bitrate,
                            "title"          to streamResult.title,
                            "artist"         to streamResult.artist,
                            "thumbnailUrl"   to streamResult.thumbnailUrl,
                            "durationSeconds" to streamResult.durationSeconds,
                        )
                        mainHandler.post { result.success(map) }
                    } catch (e: Exception) {
                        Log.e(TAG, "extractStream failed for $videoId: ${e.message}", e)
                        mainHandler.post {
                            // Details carry the exception's simple class name, so Dart can tell
                            // failure kinds apart.
                            result.error("EXTRACT_FAILED", e.message, e.javaClass.simpleName)
                        }
                    }
                }
            }

            // ── Invalidate cache ─────────────────────────────────────────
            "invalidateCache" -> {
                // A missing id becomes empty and is ignored, and success is still returned.
                val videoId = call.argument<String>("videoId") ?: ""
                if (videoId.isNotBlank()) {
                    YtStreamExtractor.invalidate(videoId)
                }
                result.success(null)
            }

            "clearCache" -> {
                // Runs synchronously before replying, so Dart sees the reply only after the cache
                // is cleared.
                YtStreamExtractor.clearAll()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  LIFECYCLE
    // ═══════════════════════════════════════════════════════════════════════════

    fun dispose() {
        // After this, calls on the channel no longer reach this handler.
        channel.setMethodCallHandler(null)
    }
}
