// Stand-in for androidx.mediarouter's MediaRouter, which no registry here serves. Routes and
// selection are the framework's android.media.MediaRouter's; ids are the stand-in's own.
package androidx.mediarouter.media

import android.content.Context
import java.util.IdentityHashMap
import android.media.MediaRouter as FwRouter

class MediaRouter private constructor(private val fw: FwRouter) {

    private val infos = IdentityHashMap<FwRouter.RouteInfo, RouteInfo>()
    private val callbacks = HashMap<Callback, FwRouter.Callback>()
    private var made = 0

    val routes: List<RouteInfo> get() = (0 until fw.routeCount).map { wrap(fw.getRouteAt(it)) }

    val selectedRoute: RouteInfo get() = wrap(fw.getSelectedRoute(ANY_TYPE))

    fun addCallback(selector: MediaRouteSelector, callback: Callback, flags: Int) {
        val fwCallback = callbacks.getOrPut(callback) {
            object : FwRouter.SimpleCallback() {
                override fun onRouteAdded(router: FwRouter, info: FwRouter.RouteInfo) =
                    callback.onRouteAdded(this@MediaRouter, wrap(info))
                override fun onRouteRemoved(router: FwRouter, info: FwRouter.RouteInfo) =
                    callback.onRouteRemoved(this@MediaRouter, wrap(info))
                override fun onRouteChanged(router: FwRouter, info: FwRouter.RouteInfo) =
                    callback.onRouteChanged(this@MediaRouter, wrap(info))
                override fun onRouteSelected(router: FwRouter, type: Int, info: FwRouter.RouteInfo) =
                    callback.onRouteSelected(this@MediaRouter, wrap(info))
            }
        }
        fw.addCallback(selector.routeTypes, fwCallback, flags)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)?.let { fw.removeCallback(it) }
    }

    fun selectRoute(route: RouteInfo) = fw.selectRoute(route.fw.supportedTypes, route.fw)

    private fun wrap(info: FwRouter.RouteInfo) =
        infos.getOrPut(info) { RouteInfo(fw, info, "route-${++made}") }

    abstract class Callback {
        open fun onRouteAdded(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteRemoved(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteChanged(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteSelected(router: MediaRouter, route: RouteInfo) {}
    }

    class RouteInfo internal constructor(
        private val router: FwRouter,
        internal val fw: FwRouter.RouteInfo,
        val id: String
    ) {
        val name: String get() = fw.name.toString()
        val description: String? get() = fw.description?.toString()
        val isDefault: Boolean get() = fw === router.defaultRoute
        val isBluetooth: Boolean get() = fw.deviceType == DEVICE_TYPE_BLUETOOTH
        val isSelected: Boolean get() = fw === router.getSelectedRoute(ANY_TYPE)
        val deviceType: Int get() = fw.deviceType

        companion object {
            const val DEVICE_TYPE_TV = FwRouter.RouteInfo.DEVICE_TYPE_TV
            const val DEVICE_TYPE_BLUETOOTH = FwRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH
        }
    }

    companion object {
        // The framework's values: flags pass through to it.
        const val CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1
        const val CALLBACK_FLAG_REQUEST_DISCOVERY = 4
        private const val ANY_TYPE =
            FwRouter.ROUTE_TYPE_LIVE_AUDIO or FwRouter.ROUTE_TYPE_LIVE_VIDEO or FwRouter.ROUTE_TYPE_USER
        private var instance: MediaRouter? = null

        /** One router per application: the framework router of a new application gets a new one. */
        @JvmStatic @Synchronized
        fun getInstance(context: Context): MediaRouter {
            // androidx's getInstance throws IllegalStateException off the main thread; this stub
            // makes no such check.
            val fw = context.applicationContext.getSystemService(Context.MEDIA_ROUTER_SERVICE) as FwRouter
            return instance?.takeIf { it.fw === fw } ?: MediaRouter(fw).also { instance = it }
        }
    }
}
