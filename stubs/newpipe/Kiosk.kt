// Stand-in for the NewPipe extractor's kiosks (org.schabi.newpipe.extractor.kiosk), which no registry
// here serves: the default kiosk is trending, the videos that <youtube.url>/feed/trending answers.
package org.schabi.newpipe.extractor.kiosk

import org.schabi.newpipe.extractor.ListExtractor

class KioskExtractor : ListExtractor("/feed/trending")

class KioskList {
    val defaultKioskExtractor get() = KioskExtractor()
}
