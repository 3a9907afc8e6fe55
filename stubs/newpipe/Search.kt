// Stand-in for the NewPipe extractor's search (org.schabi.newpipe.extractor.search), which no registry
// here serves: the videos that <youtube.url>/results?search_query=Q answers.
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.ListExtractor
import java.net.URLEncoder

class SearchExtractor(query: String) : ListExtractor("/results?search_query=" + URLEncoder.encode(query, Charsets.UTF_8))
