// Stand-in for Media3's session library (androidx.media3.session), which no registry here serves.
// A MediaController connects, on the main looper, to the session of the running MediaSessionService
// that its token names, acts on that session's player and sends custom commands to the session's
// callback; it fails when that service is not running.
package androidx.media3.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class SessionToken(context: Context, val componentName: ComponentName)

class SessionCommand(val customAction: String, val customExtras: Bundle)

class SessionResult(val resultCode: Int) {
    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR_NOT_SUPPORTED = -6
    }
}

class MediaSession private constructor(val player: Player, private val callback: Callback) {
    class ControllerInfo internal constructor()

    interface Callback {
        fun onCustomCommand(
            session: MediaSession, controller: ControllerInfo, customCommand: SessionCommand, args: Bundle
        ): ListenableFuture<SessionResult> = Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
    }

    class Builder(context: Context, private val player: Player) {
        private var callback: Callback = object : Callback {}
        fun setCallback(callback: Callback) = apply { this.callback = callback }
        fun build() = MediaSession(player, callback)
    }

    internal var released = false
        private set

    internal fun customCommand(command: SessionCommand, args: Bundle) =
        callback.onCustomCommand(this, ControllerInfo(), command, args)

    fun release() { released = true }
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onCreate() {
        super.onCreate()
        running[javaClass.name] = this
    }

    override fun onDestroy() {
        running.remove(javaClass.name)
        super.onDestroy()
    }

    /**
     * Unlike Media3, no binder is returned, so controllers reach a session only through the
     * in-process running map.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Posts the media notification: the current item's title and artist. */
    open fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        // startInForegroundRequired is ignored and startForeground is never called, where Media3
        // may put the service in the foreground here.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW))
        val metadata = session.player.currentMediaItem?.mediaMetadata
        manager.notify(NOTIFICATION_ID, Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(metadata?.title)
            .setContentText(metadata?.artist)
            .build())
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "default_channel_id"
        internal val running = mutableMapOf<String, MediaSessionService>()
    }
}

class MediaController private constructor(private val session: MediaSession) : ForwardingPlayer(session.player) {
    private val added = mutableListOf<Player.Listener>()

    override fun addListener(listener: Player.Listener) {
        added += listener
        wrappedPlayer.addListener(listener)
    }

    fun sendCustomCommand(command: SessionCommand, args: Bundle): ListenableFuture<SessionResult> =
        if (session.released) Futures.immediateFailedFuture(IllegalStateException("Session released"))
        else session.customCommand(command, args)

    /**
     * Only listeners added through this controller are removed; unlike Media3's release, nothing
     * is disconnected from the session.
     */
    override fun release() {
        added.forEach { wrappedPlayer.removeListener(it) }
        added.clear()
    }

    class Builder(context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            Handler(Looper.getMainLooper()).post {
                val name = token.componentName.className
                // Media3's controller binds to the service and starts it when needed, but this one
                // only looks it up among services already created in this process.
                val session = MediaSessionService.running[name]?.onGetSession(MediaSession.ControllerInfo())
                if (session == null) future.setException(IllegalStateException("Service $name is not running"))
                else future.set(MediaController(session))
            }
            return future
        }
    }

    companion object {
        fun releaseFuture(future: ListenableFuture<out MediaController>) {
            if (future.isDone && !future.isCancelled) runCatching { future.get().release() } else future.cancel(false)
        }
    }
}
