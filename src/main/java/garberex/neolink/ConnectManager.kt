/*
 * Discovers media output routes with MediaRouter and streams them to Flutter as lists of maps
 * through an EventChannel sink. startScanning stores the sink and, on the main thread, registers
 * the route callback and sends a first snapshot. Each later route event rebuilds and resends the
 * whole list. stopScanning clears the sink and unregisters the callback. selectRoute selects a
 * listed route by id. The sink field is shared state, read only when a posted delivery runs.
 */
package garberex.neolink

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.MediaRouter.RouteInfo
import com.google.android.gms.cast.framework.CastContext
import io.flutter.plugin.common.EventChannel

class ConnectManager(private val context: Context) {

    private val mediaRouter = MediaRouter.getInstance(context)
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first use, which happens inside the main-thread block of startScanning. If
     * CastContext throws or has no merged selector, only live-audio routes are matched.
     */
    private val routeSelector by lazy {
        try {
            val castContext = CastContext.getSharedInstance(context)
            val mergedSelector = castContext.mergedSelector
            if (mergedSelector != null) {
                MediaRouteSelector.Builder()
                    .addSelector(mergedSelector)
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .build()
            } else {
                MediaRouteSelector.Builder()
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .build()
            }
        } catch (e: Exception) {
            // Cast SDK not available: fall back to live audio routes only
            MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .build()
        }
    }

    /**
     * Every add, remove, change or selection triggers a full rebuild of the list rather than a
     * diff.
     */
    private val callback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: RouteInfo) { emitRoutes() }
        override fun onRouteRemoved(router: MediaRouter, route: RouteInfo) { emitRoutes() }
        override fun onRouteChanged(router: MediaRouter, route: RouteInfo) { emitRoutes() }
        override fun onRouteSelected(router: MediaRouter, route: RouteInfo) { emitRoutes() }
    }

    fun startScanning(sink: EventChannel.EventSink) {
        // The sink is stored before posting, so the first emitRoutes in the posted block can
        // deliver to it.
        eventSink = sink
        mainHandler.post {
            mediaRouter.addCallback(
                routeSelector,
                callback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
            )
            emitRoutes()
        }
    }

    fun stopScanning() {
        // Clearing the sink makes deliveries that are already queued do nothing, since they read
        // the field when they run.
        eventSink = null
        mainHandler.post {
            mediaRouter.removeCallback(callback)
        }
    }

    fun selectRoute(routeId: String): Boolean {
        // Returns false when no known route has this id; for example "local_default" is never a
        // real route id, so selecting it returns false. True only means the selection was queued.
        val route = mediaRouter.routes.firstOrNull { it.id == routeId } ?: return false
        mainHandler.post {
            mediaRouter.selectRoute(route)
        }
        return true
    }

    private fun emitRoutes() {
        val routes = mediaRouter.routes
        val list = mutableListOf<Map<String, Any?>>()
        for (route in routes) {
            // A route is kept only if it is the default route, Bluetooth, a TV device, or has a
            // description containing "Cast" (case-sensitive). A non-default speaker with no
            // description is skipped.
            if (!route.isDefault && !route.isBluetooth && route.deviceType != MediaRouter.RouteInfo.DEVICE_TYPE_TV && route.description?.contains("Cast") != true) {
                continue
            }
            
            // Order decides ties: a Bluetooth TV route is reported as "bluetooth", and a default
            // route matching none of the checks falls through to "local".
            val type = when {
                route.isBluetooth -> "bluetooth"
                route.deviceType == MediaRouter.RouteInfo.DEVICE_TYPE_TV -> "cast"
                route.description?.contains("Cast") == true -> "cast"
                else -> "local"
            }

            list.add(mapOf(
                "id" to route.id,
                "name" to route.name,
                "type" to type,
                "isConnected" to route.isSelected,
                "description" to (route.description ?: "")
            ))
        }
        
        // When no "local" entry was produced, a synthetic one is put at index 0, marked connected
        // when the selected route is the default one.
        if (list.none { it["type"] == "local" }) {
            list.add(0, mapOf(
                "id" to "local_default",
                "name" to "This Phone",
                "type" to "local",
                "isConnected" to mediaRouter.selectedRoute.isDefault,
                "description" to "Listening on this device"
            ))
        }

        mainHandler.post {
            eventSink?.success(list)
        }
    }
}
