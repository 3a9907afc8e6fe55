// Stand-in for the Cast framework's CastContext, SessionManager and CastSession (Google Play
// services), which no registry here serves. A Cast session is the router's selected Cast route.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

/**
 * CastContext.getSharedInstance in Cast must be called on the main thread; this stub makes no such
 * check.
 */
class CastContext private constructor(private val app: Context, val castOptions: CastOptions) {

    val mergedSelector: MediaRouteSelector? = MediaRouteSelector.Builder()
        .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/${castOptions.receiverApplicationId}")
        .build()

    val sessionManager = SessionManager(MediaRouter.getInstance(app))

    companion object {
        const val OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var shared: CastContext? = null

        /** One per application, with the options of the provider class that its manifest names. */
        @JvmStatic @Synchronized
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.takeIf { it.app === app }?.let { return it }
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            val name = info.metaData?.getString(OPTIONS_PROVIDER_KEY)
                ?: throw IllegalStateException("The manifest names no $OPTIONS_PROVIDER_KEY meta-data")
            val provider = try {
                app.classLoader.loadClass(name).getDeclaredConstructor().newInstance() as OptionsProvider
            } catch (e: ReflectiveOperationException) {
                throw IllegalStateException("Cannot make the OptionsProvider $name", e)
            }
            return CastContext(app, provider.getCastOptions(app)).also { shared = it }
        }
    }
}

class SessionManager internal constructor(private val router: MediaRouter) {
    private var session: CastSession? = null

    /** The session on the selected route while that is a Cast route, else null. */
    val currentCastSession: CastSession?
        get() {
            val route = router.selectedRoute
            if (route.description?.contains("Cast") != true) return null
            return session?.takeIf { it.routeId == route.id } ?: CastSession(route.id).also { session = it }
        }
}

class CastSession internal constructor(val routeId: String) {
    private var level = 0.0

    /** The receiver's volume, 0.0 to 1.0, as last set. */
    val volume: Double get() = level

    /**
     * This only stores the level; Cast's session sends the volume change to the receiver.
     */
    fun setVolume(volume: Double) {
        level = volume
    }
}
