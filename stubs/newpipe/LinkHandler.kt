// Stand-in for the NewPipe extractor's link handlers (org.schabi.newpipe.extractor.linkhandler), which
// no registry here serves.
package org.schabi.newpipe.extractor.linkhandler

import org.schabi.newpipe.extractor.exceptions.ExtractionException

class LinkHandler(val id: String)

class LinkHandlerFactory {
    /** The video of a watch URL (any host), by its v parameter. */
    fun fromUrl(url: String) =
        LinkHandler(Regex("[?&]v=([^&#]+)").find(url)?.groupValues?.get(1) ?: throw ExtractionException("No video id in $url"))
}

class SearchQueryHandler(val searchString: String)

class SearchQueryHandlerFactory {
    /**
     * Unlike NewPipe, this ignores the content and sort filters.
     */
    fun fromQuery(query: String, contentFilters: List<String>, sortFilter: String) = SearchQueryHandler(query)
}
