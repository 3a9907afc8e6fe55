/*
 * Turns YouTube video ids into playable stream URLs with title, uploader, thumbnail and duration
 * through the NewPipe extractor, and lists search or trending results as plain maps. extractStream
 * first checks an in-memory cache keyed by video id. On a miss it fetches the watch page, picks an
 * audio stream for the requested quality with pickBestAudioStream, and caches the result. search
 * and getTrending both turn listing items into maps through toResultMap, which adds a heuristic
 * score from calculateOfficialScore; only search sorts by that score. Network work runs on
 * Dispatchers.IO.
 */
package garberex.neolink

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType
import java.util.concurrent.ConcurrentHashMap

/**
 * A single instance, so the cache below is shared by every caller and can be reached from several
 * coroutines at once.
 */
object YtStreamExtractor {

    private const val TAG = "YtStreamExtractor"
    private const val YOUTUBE_BASE = "https://www.youtube.com/watch?v="

    data class StreamResult(
        val audioUrl: String,
        val mimeType: String,
        val bitrate: Int,
        val title: String,
        val artist: String,
        val thumbnailUrl: String,
        val durationSeconds: Long
    )

    /**
     * Keyed by the raw video id. An expired entry stays until it is overwritten, invalidated or
     * cleared.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()
    /**
     * 8 * 60 * 1000 = 480,000 ms.
     */
    private const val CACHE_TTL_MS = 8 * 60 * 1000L

    private data class CacheEntry(val result: StreamResult, val createdAt: Long = System.currentTimeMillis()) {
        /**
         * The comparison is strict, so an entry created at time t is still served at exactly t +
         * 480,000.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - createdAt > CACHE_TTL_MS
    }

    /**
     * Errors from fetchPage or getInfo reach the caller and nothing is cached. Two calls for the
     * same id can both extract, and the last write wins.
     */
    suspend fun extractStream(videoId: String, quality: String = "Normal (160kbps)"): StreamResult = withContext(Dispatchers.IO) {
        cache[videoId]?.let { entry ->
            if (!entry.isExpired()) {
                Log.d(TAG, "Cache hit for $videoId")
                // Returns from the withContext block, so a hit does no network work.
                return@withContext entry.result
            }
        }

        Log.d(TAG, "Extracting stream for videoId=$videoId")
        val watchUrl = YOUTUBE_BASE + videoId

        val streamExtractor = ServiceList.YouTube.getStreamExtractor(
            ServiceList.YouTube.streamLHFactory.fromUrl(watchUrl)
        )
        // Loads the page that StreamInfo.getInfo then reads, so it must run first.
        streamExtractor.fetchPage()
        val streamInfo = StreamInfo.getInfo(streamExtractor)

        // Only logs; extraction goes on whatever the type.
        if (streamInfo.streamType != StreamType.VIDEO_STREAM && streamInfo.streamType != StreamType.LIVE_STREAM) {
            Log.w(TAG, "Unexpected stream type: ${streamInfo.streamType}")
        }

        val audioStream = pickBestAudioStream(streamInfo.audioStreams, quality)
        // Lowest-resolution video stream, only looked up when the audio stream lacks a value
        val videoFallback by lazy { streamInfo.videoStreams?.minByOrNull { it.resolution.replace("p", "").toIntOrNull() ?: 1080 } }
        // With no audio stream, uses the smallest video, for example "360p" parsed as 360. An
        // unparsable resolution counts as 1080, so it sorts after typical low ones. It throws only
        // when both sources give nothing.
        val targetUrl = audioStream?.content ?: videoFallback?.content
            ?: throw Exception("No audio streams found for $videoId")

        val targetMime = audioStream?.format?.mimeType ?: videoFallback?.format?.mimeType ?: "audio/mp4"
        // averageBitrate is used whenever an audio stream was picked. The default of 128 applies
        // only when neither stream yields a value.
        val targetBitrate = audioStream?.averageBitrate ?: videoFallback?.bitrate ?: 128

        // Picks by pixel area, so 1280x720 beats 480x360. The result is an empty string when there
        // are no thumbnails.
        val thumbnailUrl = streamInfo.thumbnails.maxByOrNull { it.width * it.height }?.url ?: ""

        val result = StreamResult(
            audioUrl = targetUrl,
            mimeType = targetMime,
            bitrate = targetBitrate,
            title = streamInfo.name,
            artist = streamInfo.uploaderName,
            thumbnailUrl = thumbnailUrl,
            durationSeconds = streamInfo.duration
        )

        cache[videoId] = CacheEntry(result)
        Log.d(TAG, "Extracted: ${result.title} @ ${result.bitrate}kbps (${targetMime})")
        result
    }

    /**
     * Extraction errors and the 15-second timeout both give an empty list instead of an exception.
     */
    suspend fun search(query: String, maxResults: Int = 20): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        // Ensure NewPipe is fully wired before attempting search
        NewPipeInit.waitUntilReady(8000)

        withTimeoutOrNull(15000) {
            try {
                val searchExtractor = ServiceList.YouTube.getSearchExtractor(
                    ServiceList.YouTube.searchQHFactory.fromQuery(query, emptyList(), "")
                )
                searchExtractor.fetchPage()

                // Only the first results page is read, so fewer than maxResults items can come
                // back.
                val initialPage = searchExtractor.initialPage
                val items = initialPage?.items ?: emptyList()

                // The casts hold because toResultMap stores score as Int and viewCount as Long.
                // Ties in score fall back to view count.
                items.mapNotNull { toResultMap(it) }
                    .sortedWith(compareByDescending<MutableMap<String, Any>> { it["score"] as Int }.thenByDescending { it["viewCount"] as Long })
                    .take(maxResults)
            } catch (e: Exception) {
                Log.e(TAG, "Search failed for '$query': ${e.message}", e)
                emptyList()
            }
        } ?: run {
            Log.w(TAG, "Search timed out for '$query' after 15s")
            emptyList()
        }
    }

    suspend fun getTrending(maxResults: Int = 20): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        // Unlike search, this has no timeout or catch, so failures reach the caller. It keeps the
        // kiosk's order.
        val kiosk = ServiceList.YouTube.kioskList.defaultKioskExtractor
        kiosk.fetchPage()
        kiosk.initialPage.items.mapNotNull { toResultMap(it) }.take(maxResults)
    }

    /** Search's result map for one item, or null for an item without a usable id or title. */
    private fun toResultMap(item: InfoItem): MutableMap<String, Any>? {
        return try {
            // For example, ".../watch?v=abcdefghijk&t=10" gives "abcdefghijk", "youtu.be/xyz?si=q"
            // gives "xyz", and any other URL uses its last path segment. Each id is cut to 11
            // characters.
            val url = item.url ?: return null
            val id = if (url.contains("v=")) {
                url.substringAfter("v=").substringBefore("&").take(11)
            } else if (url.contains("youtu.be/")) {
                url.substringAfterLast("youtu.be/").substringBefore("?").take(11)
            } else {
                url.substringAfterLast("/").substringBefore("?").take(11)
            }

            // Skips channel and playlist results, which are no videos, and items with no
            // usable id or title.
            if (item !is StreamInfoItem || id.isBlank() || id.length < 5 || item.name.isNullOrBlank()) return null

            val name = item.name
            // Falls back to "Unknown Artist" when the uploader name is null.
            val uploader = item.uploaderName ?: "Unknown Artist"
            val duration = item.duration
            val viewCount = item.viewCount
            val thumbnail = item.thumbnails.maxByOrNull { it.width }?.url ?: ""

            val score = calculateOfficialScore(name, uploader, viewCount)

            mutableMapOf<String, Any>(
                "id" to id,
                "title" to name,
                "artist" to uploader,
                "duration" to duration,
                "thumbnailUrl" to thumbnail,
                "viewCount" to viewCount,
                "score" to score
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse search item: ${e.message}")
            null
        }
    }

    /**
     * Each rule uses substring matching, and bonuses stack. For example, uploader "Artist -
     * Topic", title "Song (Official Audio)" and 5,400,000 views give 60 + 30 + 5 = 95. The
     * negative rule subtracts 100 once, however many of its words match.
     */
    private fun calculateOfficialScore(title: String, uploader: String, views: Long): Int {
        var score = 0
        val t = title.lowercase()
        val a = uploader.lowercase()
        
        // 1. IDENTITY SCORER (VEVO & Auto-Generated Label Music)
        if (a.endsWith("- topic")) score += 60
        if (a.contains("vevo")) score += 50
        
        // Known labels and networks (substring match)
        val knownLabels = listOf(
            "sony music", "t-series", "think music",
            "saregama", "sun tv", "divo", 
            "wunderbar", "gemini audio", "tips", "zee music", "yrf", 
            "dharma", "warner", "universal", "atlantic", "republic",
            "lahari", "ayngaran", "ap international",
            "trendmusic", "moviebuff"
        )
        // The match is by substring, so short entries such as "tips" or "yrf" also match longer
        // uploader names that contain them.
        if (knownLabels.any { label -> a.contains(label) }) {
            score += 50
        }

        // 2. TITLE RELIABILITY PARSING
        if (listOf("official audio", "official video", "lyrical video", "music video", "full video", "full audio").any { t.contains(it) }) {
            score += 30
        }

        // 3. NEGATIVE FILTERS
        if (listOf("remix", "cover", "fan edit", "8d audio", "reverb", "slowed", "status video", "bass boosted", "mashup", "reaction", "karaoke", "instrumental").any { t.contains(it) }) {
            score -= 100 // Push down
        }

        // 4. BASELINE POPULARITY (capped at +20)
        score += (views / 1_000_000L).coerceIn(0, 20).toInt()

        return score
    }

    /**
     * The next extractStream call for this id will fetch again.
     */
    fun invalidate(videoId: String) {
        cache.remove(videoId)
        Log.d(TAG, "Cache invalidated for $videoId")
    }

    fun clearAll() {
        cache.clear()
    }

    /**
     * Low is checked before Normal, and any other string takes the highest-bitrate branch. A
     * stream counts as WebM if "webm" appears in its format suffix or MIME type.
     */
    private fun pickBestAudioStream(streams: List<AudioStream>?, quality: String): AudioStream? {
        if (streams.isNullOrEmpty()) return null

        return when {
            quality.contains("Low") -> {
                val webmOpus = streams.filter { it.format?.suffix?.contains("webm") == true || it.format?.mimeType?.contains("webm") == true }
                // The lowest WebM bitrate, or else the lowest of all streams.
                webmOpus.minByOrNull { it.averageBitrate } ?: streams.minByOrNull { it.averageBitrate }
            }
            quality.contains("Normal") -> {
                val webmOpus = streams.filter { it.format?.suffix?.contains("webm") == true || it.format?.mimeType?.contains("webm") == true }
                // For WebM bitrates 50,000, 160,000 and 170,000, this picks 160,000. With none at
                // most 160,000, it takes the highest WebM, then the highest overall.
                val normal = webmOpus.filter { it.averageBitrate <= 160_000 }
                normal.maxByOrNull { it.averageBitrate }
                    ?: webmOpus.maxByOrNull { it.averageBitrate }
                    ?: streams.maxByOrNull { it.averageBitrate }
            }
            else -> {
                streams.filter { it.format?.suffix?.contains("webm") == true || it.format?.mimeType?.contains("webm") == true }
                    .maxByOrNull { it.averageBitrate }
                    ?: streams.maxByOrNull { it.averageBitrate }
            }
        }
    }
}
