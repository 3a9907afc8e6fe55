/*
 * Drives the extractor channel against the local YouTube server. It covers search and trending
 * results with their scores and fields, extractStream's choice of stream and thumbnail and its
 * error codes, which stream the player picks for each quality, and the stream cache. Every call
 * goes through DartEnd as Dart would send it, and the test waits on the main looper for the reply.
 */
package garberex.neolink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import youtube.YouTubeServer

class ExtractorChannelTest : AppHarness() {

    /**
     * Arguments are sent as a map, as Dart sends them; calling with no pairs sends an empty map
     * and so no query.
     */
    private fun search(vararg args: Pair<String, Any?>) = dart.call(EXTRACTOR, "search", mapOf(*args)).value as List<*>

    private fun extract(videoId: String?) = dart.call(EXTRACTOR, "extractStream", mapOf("videoId" to videoId))

    /**
     * Pulls one key out of each result map, keeping the result order.
     */
    private fun List<*>.field(key: String) = map { (it as Map<*, *>)[key] }

    @Test
    fun searchAnswersCatalogMatchesBestScoreFirst() {
        val results = search("query" to "paper lanterns", "maxResults" to 10)

        // Five catalog videos match, ordered by score from the official upload down to the remix.
        assertEquals(listOf("PaperLnVevo", "PaperLnTSer", "PaperLnTpc1", "PaperLnFan1", "PaperLnRmx1"), results.field("id"))
        val best = results.first() as Map<*, *>
        assertEquals("Velora Quinn - Paper Lanterns (Official Video)", best["title"])
        assertEquals("VeloraQuinnVEVO", best["artist"])
        // Duration and view count both come back as Long values.
        assertEquals(221L, best["duration"])
        assertEquals(48_213_377L, best["viewCount"])
        assertTrue((best["thumbnailUrl"] as String).endsWith("/vi/PaperLnVevo/hq720.jpg"))
    }

    @Test
    fun searchRules() {
        // VEVO + official video + views capped at 20; label + lyrical video + 12; Topic + 3; none; remix.
        val velora = search("query" to "velora quinn")
        // The remix's -95 is below the unranked upload's 0, so a negative score sorts last rather
        // than being dropped.
        assertEquals(listOf(100, 92, 63, 0, -95), velora.field("score"))
        // The singer's channel and a playlist are found too, but are no videos.
        assertEquals(listOf("PaperLnVevo", "PaperLnTSer", "PaperLnTpc1", "PaperLnFan1", "PaperLnRmx1"), velora.field("id"))
        assertEquals(listOf(61, 30), search("query" to "orrin vale").field("score"))
        // maxResults cuts the list to its first two entries.
        assertEquals(2, search("query" to "paper lanterns", "maxResults" to 2).size)
        // The upload without a title is skipped.
        assertEquals(listOf("PaperLnFan1"), search("query" to "dario keys").field("id"))
        // A blank query, a missing query and a query with no match all answer an empty list rather
        // than an error.
        assertEquals(emptyList<Any>(), search("query" to "  "))
        assertEquals(emptyList<Any>(), search())
        assertEquals(emptyList<Any>(), search("query" to "zzz"))
    }

    @Test
    fun trendingAnswersMostViewedInSearchShape() {
        val top = dart.call(EXTRACTOR, "getTrending", mapOf("maxResults" to 3)).value as List<*>
        // Trending orders by views, not by score, so the remix at -95 still makes the top three
        // while keeping its score.
        assertEquals(listOf("PaperLnVevo", "PaperLnTSer", "PaperLnRmx1"), top.field("id"))
        assertEquals(listOf(100, 92, -95), top.field("score"))
        // Without maxResults, seven results come back.
        assertEquals(7, (dart.call(EXTRACTOR, "getTrending").value as List<*>).size)
    }

    @Test
    fun extractStreamAnswersTheNormalAudioStream() {
        val stream = extract("FerrisWheel").value as Map<*, *>
        // The normal stream is webm audio at 160 000 bits per second, as the mimeType and bitrate
        // checks confirm.
        assertTrue((stream["audioUrl"] as String).endsWith("/videoplayback?id=FerrisWheel&itag=251"))
        assertEquals("audio/webm", stream["mimeType"])
        assertEquals(160_000, stream["bitrate"])
        assertEquals("Midnight Ferris Wheel", stream["title"])
        assertEquals("Orrin Vale - Topic", stream["artist"])
        assertTrue((stream["thumbnailUrl"] as String).endsWith("/vi/FerrisWheel/hqdefault.jpg"))
        // The key here is durationSeconds, while search answers duration.
        assertEquals(201L, stream["durationSeconds"])
    }

    @Test
    fun extractStreamRules() {
        // A null videoId is refused before any lookup; an unknown id fails during the lookup, and
        // the exception's simple class name comes back as the error details.
        assertEquals("INVALID_ARG", extract(null).errorCode)
        val unknown = extract("missingId99")
        assertEquals("EXTRACT_FAILED", unknown.errorCode)
        assertEquals("ContentNotAvailableException", unknown.errorDetails)

        // No audio stream: the lowest-resolution video stream.
        val video = extract("SaltSkyNoAu").value as Map<*, *>
        assertTrue((video["audioUrl"] as String).endsWith("itag=160"))
        assertEquals("video/mp4", video["mimeType"])
        // Largest thumbnail by area, where search takes the widest.
        assertTrue(((extract("PaperLnVevo").value as Map<*, *>)["thumbnailUrl"] as String).endsWith("sddefault.jpg"))
    }

    @Test
    fun playPicksTheStreamOfItsQuality() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every shadow player as it is created, so the last one belongs to the most
        // recent play.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        fun played(videoId: String, quality: String): DataSource {
            // Invalidating first makes each play look the stream up again instead of reusing one
            // cached from an earlier quality.
            dart.call(EXTRACTOR, "invalidateCache", mapOf("videoId" to videoId))
            assertNull(dart.call("neo_music/player", "play", mapOf("videoId" to videoId, "audioQuality" to quality)).errorCode)
            return players.last().dataSource
        }
        fun stream(query: String) = DataSource.toDataSource(YouTubeServer.start() + "/videoplayback?" + query)
        // For PaperLnTSer, Low and Normal resolve to the same stream, and only High picks a
        // different one.
        assertEquals(stream("id=FerrisWheel&itag=249"), played("FerrisWheel", "Low (48kbps)"))
        assertEquals(stream("id=PaperLnTSer&itag=250"), played("PaperLnTSer", "Low (48kbps)"))
        assertEquals(stream("id=PaperLnTSer&itag=250"), played("PaperLnTSer", "Normal (160kbps)"))
        assertEquals(stream("id=PaperLnTSer&itag=774"), played("PaperLnTSer", "High (256kbps)"))
        // Without webm: the lowest, then the highest of any format.
        assertEquals(stream("id=PaperLnFan1&itag=139"), played("PaperLnFan1", "Low (48kbps)"))
        assertEquals(stream("id=PaperLnFan1&itag=140"), played("PaperLnFan1", "High (256kbps)"))
    }

    @Test
    fun streamCacheServesUntilInvalidatedOrCleared() {
        // The first call fills the cache; the second succeeds while the server address is
        // unreachable, so it can only have come from the cache.
        assertNull(extract("PaperLnTpc1").errorCode)
        System.setProperty("youtube.url", CLOSED_PORT) // nothing answers there now
        assertNull(extract("PaperLnTpc1").errorCode)

        dart.call(EXTRACTOR, "invalidateCache", mapOf("videoId" to "PaperLnTpc1"))
        // Once the entry is invalidated, the lookup goes to the closed port and fails.
        assertEquals("EXTRACT_FAILED", extract("PaperLnTpc1").errorCode)

        System.setProperty("youtube.url", YouTubeServer.start())
        assertNull(extract("PaperLnTpc1").errorCode)
        // clearCache drops the entry just refilled, so the same id fails again against the closed
        // port.
        dart.call(EXTRACTOR, "clearCache")
        System.setProperty("youtube.url", CLOSED_PORT)
        assertEquals("EXTRACT_FAILED", extract("PaperLnTpc1").errorCode)
    }

    companion object {
        const val EXTRACTOR = "neo_music/extractor"
        const val CLOSED_PORT = "http://127.0.0.1:1"
    }
}
