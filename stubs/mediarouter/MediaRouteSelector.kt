// Stand-in for androidx.mediarouter's MediaRouteSelector and MediaControlIntent, which no registry
// here serves.
package androidx.mediarouter.media

import android.media.MediaRouter as FwRouter

class MediaRouteSelector private constructor(val controlCategories: List<String>) {

    /** Framework route types: live audio is the system's; any other category (Cast's) a provider's user routes. */
    internal val routeTypes: Int
        get() = controlCategories.fold(0) { types, category ->
            types or if (category == MediaControlIntent.CATEGORY_LIVE_AUDIO) FwRouter.ROUTE_TYPE_LIVE_AUDIO
            else FwRouter.ROUTE_TYPE_USER
        }

    class Builder {
        private val categories = LinkedHashSet<String>()

        fun addSelector(selector: MediaRouteSelector) = apply { categories += selector.controlCategories }
        fun addControlCategory(category: String) = apply { categories += category }
        fun build() = MediaRouteSelector(categories.toList())
    }
}

object MediaControlIntent {
    const val CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO"
}
