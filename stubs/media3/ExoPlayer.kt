// Stand-in for Media3's ExoPlayer (androidx.media3.exoplayer), which no registry here serves. It is a
// renderer, so this one hands playback to android.media.MediaPlayer: setMediaItem records the item,
// prepare loads the current item's URI, and MediaPlayer's callbacks drive the player's state.
package androidx.media3.exoplayer

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.IOException

interface ExoPlayer : Player {
    val audioSessionId: Int

    class Builder(private val context: Context) {
        fun build(): ExoPlayer = MediaPlayerBackedPlayer(context)
    }
}

/** Listener calls are made on the main looper: from the calling (main) thread or MediaPlayer's callbacks. */
private class MediaPlayerBackedPlayer(context: Context) : ExoPlayer {
    private val listeners = mutableListOf<Player.Listener>()
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = false

    override val audioSessionId =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()
    override var currentMediaItem: MediaItem? = null
        private set
    override var playbackState = Player.STATE_IDLE
        private set
    override var isPlaying = false
        private set
    override val currentPosition get() = if (prepared) mediaPlayer!!.currentPosition.toLong() else 0L
    override val duration get() = if (prepared) mediaPlayer!!.duration.toLong() else Player.C_TIME_UNSET

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    /**
     * ExoPlayer keeps a prepared player going and buffers the new item, but this stub stops and
     * returns to STATE_IDLE, so prepare must be called again.
     */
    override fun setMediaItem(mediaItem: MediaItem) {
        stop()
        currentMediaItem = mediaItem
        listeners.toList().forEach { it.onMediaItemTransition(mediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }

    override fun clearMediaItems() {
        stop()
        currentMediaItem = null
        listeners.toList().forEach { it.onMediaItemTransition(null, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) }
    }

    override fun prepare() {
        // With no item this returns and the state stays as it was, where ExoPlayer goes to
        // STATE_ENDED on an empty playlist.
        val uri = currentMediaItem?.uri ?: return
        releaseMediaPlayer()
        setState(Player.STATE_BUFFERING)
        val remote = uri.scheme == "http" || uri.scheme == "https"
        // Every failure gets one of these two codes from the URI scheme alone, where ExoPlayer
        // reports a code for the actual cause.
        val ioCode = if (remote) PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            else PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
        val player = MediaPlayer().also { mediaPlayer = it }
        player.setOnPreparedListener {
            prepared = true
            setState(Player.STATE_READY)
            if (playWhenReady) play()
        }
        player.setOnCompletionListener {
            setPlaying(false)
            setState(Player.STATE_ENDED)
        }
        player.setOnErrorListener { _, what, extra ->
            fail(PlaybackException("MediaPlayer error $what ($extra)", null, ioCode)); true
        }
        try {
            player.setDataSource(if (remote) uri.toString() else uri.path)
            player.prepareAsync()
        } catch (e: IOException) {
            fail(PlaybackException("Source error: ${e.message}", e, ioCode))
        }
    }

    override fun play() {
        playWhenReady = true
        if (playbackState == Player.STATE_READY && !isPlaying) {
            mediaPlayer!!.start()
            setPlaying(true)
        }
    }

    override fun pause() {
        playWhenReady = false
        if (isPlaying) {
            mediaPlayer!!.pause()
            setPlaying(false)
        }
    }

    override fun seekTo(positionMs: Long) {
        if (prepared) mediaPlayer!!.seekTo(positionMs.toInt())
    }

    // One item at a time: there is no next or previous item to move to.
    override fun seekToNext() {}
    /**
     * Media3's ExoPlayer seeks to the start of the current item here when there is no previous
     * item, but this stub does nothing.
     */
    override fun seekToPrevious() {}

    override fun stop() {
        releaseMediaPlayer()
        setPlaying(false)
        setState(Player.STATE_IDLE)
    }

    override fun release() {
        releaseMediaPlayer()
        listeners.clear()
    }

    private fun fail(error: PlaybackException) {
        stop()
        listeners.toList().forEach { it.onPlayerError(error) }
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    private fun setState(state: Int) {
        if (state == playbackState) return
        playbackState = state
        listeners.toList().forEach { it.onPlaybackStateChanged(state) }
    }

    private fun setPlaying(playing: Boolean) {
        if (playing == isPlaying) return
        isPlaying = playing
        listeners.toList().forEach { it.onIsPlayingChanged(playing) }
    }
}
