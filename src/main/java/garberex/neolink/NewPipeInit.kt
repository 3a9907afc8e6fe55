/*
 * Registers a blocking HttpURLConnection downloader with NewPipe and opens a one-shot latch once
 * that is done. Callers on other threads can then wait, with a timeout, until NewPipe is usable.
 */
package garberex.neolink

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Gives NewPipe the app's own HTTP downloader. Searches wait for it with waitUntilReady.
 */
object NewPipeInit {
    /**
     * A count of one means the first init opens the latch for good; later calls register the
     * downloader again while the latch stays open.
     */
    private val ready = CountDownLatch(1)

    fun init() {
        NewPipe.init(HttpDownloader)
        ready.countDown()
    }

    /** Waits up to timeoutMs for init; true once NewPipe is ready. */
    fun waitUntilReady(timeoutMs: Long): Boolean = ready.await(timeoutMs, TimeUnit.MILLISECONDS)

    private object HttpDownloader : Downloader() {
        // Blocks the calling thread until the whole body is read, with 10-second connect and read
        // limits.
        override fun execute(request: Request): Response {
            val connection = URL(request.url()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = request.httpMethod()
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                request.headers().forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
                val code = connection.responseCode
                // A status of 400 or higher reads the error stream instead, so error bodies still
                // reach NewPipe; when there is no stream, the body is null.
                val body = (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader()?.use { it.readText() }
                // HttpURLConnection lists the status line under a null key, and that entry is
                // dropped here.
                val headers = connection.headerFields.filterKeys { it != null }
                return Response(code, connection.responseMessage, headers, body, connection.url.toString())
            } finally {
                connection.disconnect()
            }
        }
    }
}
