/*
 * Sends a GET for one URL that asks for only the first byte, follows redirects itself for up to
 * ten hops under one overall deadline, and returns the final status, headers and URL. cancel() may
 * run on another thread while execute() blocks. The two volatile fields let the loop and the call
 * in flight see that cancel. Each hop's call is published in active before it runs and cleared
 * once its response is closed.
 */
package com.fenrolor.app

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class HeaderProbe(private val client: OkHttpClient) {
    /**
     * Holds the call of the current hop so cancel() can abort it; it is null between hops.
     */
    @Volatile private var active: Call? = null
    /**
     * Once set it is never reset, so every later check in execute() throws.
     */
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        // If no call is in flight, the flag alone stops the loop at its next check.
        active?.cancel()
    }

    fun execute(url: String, headers: Map<String, String>, timeoutMs: Long): HeaderProbeResult {
        require(timeoutMs > 0)
        // A single deadline covers all hops: with 5000 ms, a first hop that takes 3000 ms leaves
        // the next hop about 2000 ms.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // Automatic redirects are off so that the loop sees each Location and decides per hop
        // which headers to carry.
        val client = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        // Ask for a single byte only; the caller needs the headers, not the body.
        var request = Request.Builder().url(url).get().apply {
            headers.forEach { (name, value) -> header(name, value) }
            // These are set after the caller's headers, and header() replaces any value already
            // set, so a caller's Range or Accept-Encoding is overridden.
            header("Range", "bytes=0-0")
            header("Accept-Encoding", "identity")
        }.build()

        // There are eleven passes: the first request plus at most ten redirects.
        repeat(11) {
            val remainingNanos = deadline - System.nanoTime()
            if (cancelled) throw IOException("Cancelled")
            if (remainingNanos <= 0) throw SocketTimeoutException("Header probe timed out")
            val call = client.newCall(request)
            active = call
            // Checks again after publishing the call, in case cancel() ran between the check above
            // and the assignment.
            if (cancelled) call.cancel()
            // This call timeout spans the whole hop and is capped at whatever remains of the
            // deadline.
            call.timeout().timeout(remainingNanos, TimeUnit.NANOSECONDS)
            val response = try {
                call.execute()
            } catch (e: Exception) {
                // The exception propagates unchanged, and active is cleared so a later cancel()
                // does not touch this call.
                call.cancel()
                active = null
                throw e
            }
            try {
                if (cancelled) throw IOException("Cancelled")
                // Relative Locations are resolved against the current URL; an unparseable one
                // yields null, so the response is returned as the result.
                val location = response.header("Location")?.let(request.url::resolve)
                if (response.code in setOf(301, 302, 303, 307, 308) && location != null) {
                    // A redirect on the eleventh pass would be the eleventh hop, so the probe
                    // fails here.
                    if (it == 10) throw IOException("Too many redirects")
                    // The origin is scheme, host and port, so http to https on the same host
                    // counts as a different origin.
                    val sameTarget = request.url.scheme == location.scheme &&
                        request.url.host == location.host &&
                        request.url.port == location.port
                    // On a redirect to another origin, only forward the non-sensitive probe headers.
                    request = Request.Builder().url(location).get().apply {
                        // Headers are copied from the previous hop's request, so a header dropped
                        // on a cross-origin hop stays dropped even if a later hop returns to the
                        // first origin.
                        request.headers.names().forEach { name ->
                            if (sameTarget || name.lowercase() in setOf("range", "accept", "accept-encoding")) {
                                header(name, request.header(name).orEmpty())
                            }
                        }
                    }.build()
                } else {
                    // Values of a repeated header are joined with ", ", and url is the last URL
                    // requested after any redirects.
                    return HeaderProbeResult(
                        status = response.code,
                        headers = response.headers.toMultimap().mapValues { (_, values) -> values.joinToString(", ") },
                        url = response.request.url.toString(),
                    )
                }
            } finally {
                // This runs for both redirects and returns, freeing the connection before the next
                // hop or the return.
                call.cancel()
                response.close()
                active = null
            }
        }
        throw IOException("Too many redirects")
    }
}
