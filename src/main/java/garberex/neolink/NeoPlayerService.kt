/*
 * Hosts the ExoPlayer behind a Media3 session and sends session-level actions back to the app.
 * onCreate builds the player and wraps it in a ForwardingPlayer whose next and previous become
 * "ACTION_NEXT" and "ACTION_PREVIOUS" for a listener kept in the companion. It then attaches
 * AudioFXManager to the player's audio session and aligns Dolby with the stored flag. Controllers'
 * custom commands switch Dolby, pick a preset or refresh the notification. onDestroy releases the
 * effects, then the session, then the player.
 */
package garberex.neolink

import android.os.Bundle
import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Media3 playback service that PlayerChannel's MediaController connects to. The queue lives in
 * Dart, so the session's next / previous go to the command listener instead of the player.
 */
class NeoPlayerService : MediaSessionService() {

    companion object {
        /**
         * Kept in the companion, so it is independent of any one service instance; with no
         * listener set, next and previous from the session do nothing.
         */
        private var commandListener: ((String) -> Unit)? = null

        fun setCommandListener(listener: ((String) -> Unit)?) {
            commandListener = listener
        }
    }

    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val exoPlayer = ExoPlayer.Builder(this).build()
        player = exoPlayer
        val sessionPlayer = object : ForwardingPlayer(exoPlayer) {
            override fun seekToNext() { commandListener?.invoke("ACTION_NEXT") }
            override fun seekToPrevious() { commandListener?.invoke("ACTION_PREVIOUS") }
        }
        mediaSession = MediaSession.Builder(this, sessionPlayer).setCallback(SessionCallback()).build()

        // The effects bind to this player's audio session id, so they can only be attached after
        // the player is built.
        AudioFXManager.attachToSession(exoPlayer.audioSessionId)
        // Applies the persisted flag; when it already matches, a custom curve stays on.
        DolbyAtmosManager.init(this)
        val dolby = DolbyAtmosManager.isEnabled.value
        if (AudioFXManager.isDolbyEnabled != dolby) AudioFXManager.enableDolby(dolby)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    private inner class SessionCallback : MediaSession.Callback {
        override fun onCustomCommand(
            session: MediaSession, controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand, args: Bundle
        ): ListenableFuture<SessionResult> {
            // A missing preset string falls back to "Cinema", and unknown actions answer
            // RESULT_ERROR_NOT_SUPPORTED without changing anything.
            when (customCommand.customAction) {
                "ENABLE_DOLBY" -> {
                    // A missing "enable" extra counts as false, which turns Dolby off.
                    val enable = args.getBoolean("enable", false)
                    // The flag is stored as well as applied, which is what lets the next onCreate
                    // restore it.
                    DolbyAtmosManager.setEnabled(this@NeoPlayerService, enable)
                    AudioFXManager.enableDolby(enable)
                }
                "SET_PRESET" -> AudioFXManager.setPreset(args.getString("preset") ?: "Cinema")
                "REFRESH_NOTIFICATION" -> onUpdateNotification(session, false)
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    override fun onDestroy() {
        // The effects are released before the player whose audio session they are attached to.
        AudioFXManager.release()
        mediaSession?.release()
        player?.release()
        mediaSession = null
        player = null
        super.onDestroy()
    }
}
