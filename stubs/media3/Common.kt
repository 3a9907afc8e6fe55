// Stand-in for Media3's common player types (androidx.media3.common), which no registry here serves:
// only the members that the project's code calls.
package androidx.media3.common

import android.net.Uri

class MediaMetadata private constructor(
    val title: CharSequence?, val displayTitle: CharSequence?, val artist: CharSequence?,
    val albumTitle: CharSequence?, val artworkUri: Uri?
) {
    class Builder {
        private var title: CharSequence? = null
        private var displayTitle: CharSequence? = null
        private var artist: CharSequence? = null
        private var albumTitle: CharSequence? = null
        private var artworkUri: Uri? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setDisplayTitle(displayTitle: CharSequence?) = apply { this.displayTitle = displayTitle }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setAlbumTitle(albumTitle: CharSequence?) = apply { this.albumTitle = albumTitle }
        fun setArtworkUri(artworkUri: Uri?) = apply { this.artworkUri = artworkUri }
        fun build() = MediaMetadata(title, displayTitle, artist, albumTitle, artworkUri)
    }

    companion object {
        val EMPTY = Builder().build()
    }
}

/**
 * Media3 keeps the URI and MIME type in the item's localConfiguration, but this stub holds them on
 * the item itself.
 */
class MediaItem private constructor(
    val mediaId: String, val uri: Uri?, val mimeType: String?, val mediaMetadata: MediaMetadata
) {
    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var mimeType: String? = null
        private var mediaMetadata = MediaMetadata.EMPTY
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: String) = apply { this.uri = Uri.parse(uri) }
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { this.mediaMetadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri, mimeType, mediaMetadata)
    }
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_IO_NO_PERMISSION = 2006
        const val ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
    }
}

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    val currentMediaItem: MediaItem?
    val playbackState: Int
    val isPlaying: Boolean
    val currentPosition: Long
    /** The duration in ms, or [C_TIME_UNSET] while it is not known. */
    val duration: Long

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun clearMediaItems()
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekToNext()
    fun seekToPrevious()
    fun stop()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
        // In Media3 this constant is C.TIME_UNSET, with the same value; here it sits on Player.
        const val C_TIME_UNSET = Long.MIN_VALUE + 1
    }
}

/** Passes every call to the wrapped player; subclasses override what they change. */
open class ForwardingPlayer(val wrappedPlayer: Player) : Player by wrappedPlayer
