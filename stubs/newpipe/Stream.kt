// Stand-in for the NewPipe extractor's streams (org.schabi.newpipe.extractor.stream), which no registry
// here serves. A video is the JSON that <youtube.url>/watch?v=ID answers.
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.fetchJson
import org.schabi.newpipe.extractor.images
import org.schabi.newpipe.extractor.objects
import org.schabi.newpipe.extractor.youtubeUrl
import java.net.URLEncoder

/**
 * Unlike NewPipe, whose StreamType also has NONE and other live types, this stub has three values,
 * and StreamInfo here never reports LIVE_STREAM.
 */
enum class StreamType { VIDEO_STREAM, LIVE_STREAM, AUDIO_STREAM }

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int)

class VideoStream(val content: String, val format: MediaFormat?, val resolution: String, val bitrate: Int)

class StreamInfoItem(
    url: String, name: String, thumbnails: List<Image>,
    val uploaderName: String?, val duration: Long, val viewCount: Long,
) : InfoItem(url, name, thumbnails)

class StreamExtractor(private val id: String) {
    internal var entry: JSONObject? = null

    fun fetchPage() {
        entry = fetchJson(youtubeUrl() + "/watch?v=" + URLEncoder.encode(id, Charsets.UTF_8)) {
            ContentNotAvailableException("Video $id is not available (HTTP $it)")
        }
    }
}

class StreamInfo private constructor(entry: JSONObject) {
    val name: String = entry.getString("title")
    val uploaderName: String = entry.getString("uploader")
    val duration: Long = entry.getLong("duration")
    val thumbnails: List<Image> = images(entry)
    val audioStreams: List<AudioStream> = entry.getJSONArray("audioStreams").objects()
        .map { AudioStream(it.getString("url"), MediaFormat.of(it), it.getInt("bitrate")) }
    /**
     * An empty videoStreams list makes streamType AUDIO_STREAM here, unlike NewPipe, whose
     * extractor reports the type.
     */
    val videoStreams: List<VideoStream>? = entry.getJSONArray("videoStreams").objects()
        .map { VideoStream(it.getString("url"), MediaFormat.of(it), it.getString("resolution"), it.getInt("bitrate")) }
    /** A video without video streams is audio only. */
    val streamType = if (videoStreams.isNullOrEmpty()) StreamType.AUDIO_STREAM else StreamType.VIDEO_STREAM

    companion object {
        fun getInfo(extractor: StreamExtractor) = StreamInfo(checkNotNull(extractor.entry) { "fetchPage() was not called" })
    }
}
