// Stand-in for YouTube's web front, a server that cannot be reached here: a plain HTTP server on
// 127.0.0.1 serving stubs/youtube/catalog.json as the JSON that the NewPipe stand-in reads.
// Stream and thumbnail URLs are made absolute at this server's address; it does not serve them.
package youtube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

object YouTubeServer {
    /** Where the base URL is kept, so a JVM starts one server even across class loaders. */
    private const val STARTED = "youtube.stub.url"

    /** Starts the server once, and gives its base URL, "http://127.0.0.1:PORT". */
    @Synchronized
    fun start(): String = System.getProperty(STARTED) ?: run {
        val catalog = JSONArray(File("stubs/youtube/catalog.json").readText()).let { a -> List(a.length()) { a.getJSONObject(it) } }
        // Channels and playlists have their own "url", and are found by search alone.
        val videos = catalog.filter { !it.has("url") }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"

        fun absolute(entry: JSONObject) = JSONObject(entry.toString()).apply {
            for (key in listOf("thumbnails", "audioStreams", "videoStreams")) {
                val list = optJSONArray(key) ?: continue
                for (i in 0 until list.length()) list.getJSONObject(i).run { put("url", base + getString("url")) }
            }
        }
        fun items(entries: List<JSONObject>) = JSONObject().put("items", JSONArray(entries.map(::absolute)))

        server.createContext("/results") { exchange ->
            val words = words(query(exchange)["search_query"] ?: "")
            reply(exchange, items(catalog.filter {
                words.isNotEmpty() && words(it.getString("title") + " " + it.getString("uploader")).containsAll(words)
            }))
        }
        server.createContext("/watch") { exchange ->
            reply(exchange, videos.find { it.getString("id") == query(exchange)["v"] }?.let(::absolute))
        }
        server.createContext("/feed/trending") { exchange ->
            reply(exchange, items(videos.sortedByDescending { it.getLong("views") }))
        }
        server.start()
        System.setProperty(STARTED, base)
        base
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    private fun query(exchange: HttpExchange) = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }

    /** Answers [body] as JSON, or 404 when it is null. */
    private fun reply(exchange: HttpExchange, body: JSONObject?) = exchange.use {
        if (body == null) return it.sendResponseHeaders(404, -1)
        val bytes = body.toString().toByteArray()
        it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        it.sendResponseHeaders(200, bytes.size.toLong())
        it.responseBody.write(bytes)
    }
}

/** Runs the server alone, until stopped. */
fun main() {
    println(YouTubeServer.start())
    Thread.currentThread().join()
}
