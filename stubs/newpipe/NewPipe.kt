// Stand-in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here
// serves: only the members that the project's code calls. Every fetch goes through the Downloader
// given to NewPipe.init, to the address in the system property youtube.url, and reads the JSON that
// the YouTube stand-in server (stubs/youtube) answers.
package org.schabi.newpipe.extractor

import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.kiosk.KioskList
import org.schabi.newpipe.extractor.linkhandler.LinkHandler
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory
import org.schabi.newpipe.extractor.search.SearchExtractor
import org.schabi.newpipe.extractor.stream.StreamExtractor
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object NewPipe {
    @Volatile private var downloader: Downloader? = null

    fun init(downloader: Downloader) {
        this.downloader = downloader
    }

    /**
     * NewPipe's own getter gives null before init, where this stub throws.
     */
    fun getDownloader(): Downloader = checkNotNull(downloader) { "NewPipe.init was not called" }
}

class StreamingService {
    val streamLHFactory = LinkHandlerFactory()
    val searchQHFactory = SearchQueryHandlerFactory()
    val kioskList = KioskList()

    fun getStreamExtractor(linkHandler: LinkHandler) = StreamExtractor(linkHandler.id)
    fun getSearchExtractor(queryHandler: SearchQueryHandler) = SearchExtractor(queryHandler.searchString)
}

object ServiceList {
    val YouTube = StreamingService()
}

/**
 * Only four of NewPipe's media formats are listed here.
 */
enum class MediaFormat(val mimeType: String, val suffix: String) {
    WEBMA("audio/webm", "webm"), M4A("audio/mp4", "m4a"), WEBM("video/webm", "webm"), MPEG_4("video/mp4", "mp4");

    internal companion object {
        fun of(json: JSONObject) = entries.firstOrNull { it.mimeType == json.getString("mimeType") && it.suffix == json.getString("suffix") }
    }
}

class Image(val url: String, val width: Int, val height: Int)

abstract class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)

/** A list of items fetched from [path] of the YouTube address. */
abstract class ListExtractor(private val path: String) {
    private var page: InfoItemsPage<InfoItem>? = null
    val initialPage: InfoItemsPage<InfoItem> get() = checkNotNull(page) { "fetchPage() was not called" }

    fun fetchPage() {
        val base = youtubeUrl()
        val answer = fetchJson(base + path) { ExtractionException("$path answered HTTP $it") }
        page = InfoItemsPage(answer.getJSONArray("items").objects().map {
            // A channel or playlist result has its own URL, and is no stream.
            if (it.has("url")) object : InfoItem(base + it.getString("url"), it.getString("title"), images(it)) {}
            else StreamInfoItem(base + "/watch?v=" + it.getString("id"), it.getString("title"), images(it),
                it.getString("uploader"), it.getLong("duration"), it.getLong("views"))
        })
    }

    /**
     * This stub has no next page, unlike NewPipe's InfoItemsPage.
     */
    class InfoItemsPage<T : InfoItem>(val items: List<T>)
}

internal fun youtubeUrl(): String = System.getProperty("youtube.url") ?: "https://www.youtube.com"

/** GETs [url] through NewPipe's Downloader; a code other than 200 throws [failure] of that code. */
internal fun fetchJson(url: String, failure: (Int) -> ExtractionException): JSONObject {
    val response = NewPipe.getDownloader().get(url)
    if (response.responseCode() != 200) throw failure(response.responseCode())
    return JSONObject(response.responseBody() ?: "")
}

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

internal fun images(entry: JSONObject) =
    entry.getJSONArray("thumbnails").objects().map { Image(it.getString("url"), it.getInt("width"), it.getInt("height")) }
