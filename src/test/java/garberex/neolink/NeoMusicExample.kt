package garberex.neolink

import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The example that the README's start command runs (not part of the test run): the app started
 * under Robolectric with its hosts, then, as the Dart UI would, a search for -Dquery and a play of
 * its first result.
 */
class NeoMusicExample : AppHarness() {
    @Test
    fun run() {
        // A missing or blank -Dquery falls back to "paper lanterns".
        val query = System.getProperty("query")?.takeIf { it.isNotBlank() } ?: "paper lanterns"
        // The listener is attached before play so the loading and state events are captured.
        val events = dart.listen("neo_music/player_events")
        val results = dart.call("neo_music/extractor", "search", mapOf("query" to query, "maxResults" to 10)).value as List<*>
        println("search \"$query\": ${results.size} result(s)")
        results.forEach { println("  $it") }
        val first = results.firstOrNull() as Map<*, *>?
        if (first == null) {
            println("Nothing in the catalog matches \"$query\"; nothing to play.")
            return
        }
        val play = dart.call("neo_music/player", "play", mapOf("videoId" to first["id"], "title" to first["title"],
            "artist" to first["artist"], "thumbnailUrl" to first["thumbnailUrl"]))
        println("play ${first["id"]}: " + (play.errorCode?.let { "error $it: ${play.errorMessage}" } ?: "success"))
        // Two seconds of looper time let the player finish preparing, so state and progress events
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("player events:")
        events.forEach { println("  $it") }
        println("getCurrentState: ${dart.call("neo_music/player", "getCurrentState").value}")
    }
}
