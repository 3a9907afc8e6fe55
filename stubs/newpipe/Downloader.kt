// Stand-in for the NewPipe extractor's HTTP interface (org.schabi.newpipe.extractor.downloader), which
// no registry here serves. The app implements execute; the extractor fetches through get.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response

    fun get(url: String): Response = execute(Request("GET", url, emptyMap()))
}

class Request(private val httpMethod: String, private val url: String, private val headers: Map<String, List<String>>) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
}

class Response(
    private val responseCode: Int, responseMessage: String?, responseHeaders: Map<String, List<String>>,
    private val responseBody: String?, latestUrl: String?,
) {
    fun responseCode() = responseCode
    fun responseBody() = responseBody
}
