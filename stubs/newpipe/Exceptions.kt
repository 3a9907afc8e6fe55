// Stand-in for the NewPipe extractor's exceptions (org.schabi.newpipe.extractor.exceptions), which no
// registry here serves.
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)

/**
 * NewPipe derives this from ParsingException, not directly.
 */
class ContentNotAvailableException(message: String) : ExtractionException(message)
