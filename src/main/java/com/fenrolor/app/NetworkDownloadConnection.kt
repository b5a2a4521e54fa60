/*
 * Implements an okdownload connection on top of `HttpURLConnection` that follows redirects itself
 * instead of letting the platform do it. `addHeader` and `setRequestMethod` only buffer the
 * request. `execute` opens one connection per hop through the opener, applies timeouts, replays
 * the buffered headers and keeps the first non-redirect response as the live connection. The
 * response getters read that connection and throw until `execute` has succeeded. Cross-origin hops
 * keep only a few transport headers, and a 303 response switches the method to GET.
 */
package com.fenrolor.app

import com.liulishuo.okdownload.core.connection.DownloadConnection
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

internal class NetworkDownloadConnection(
    initialUrl: URL,
    private val opener: DownloadUrlConnectionOpener,
) : DownloadConnection, DownloadConnection.Connected {
    /**
     * Advances to each redirect target, so a relative `Location` resolves against the latest hop
     * rather than the first URL.
     */
    private var currentUrl = initialUrl
    /**
     * Values are appended, so a repeated name sends every value in order; a cross-origin redirect
     * replaces the whole map with a filtered copy.
     */
    private var requestHeaders = linkedMapOf<String, MutableList<String>>()
    private var requestMethod = "GET"
    private var connection: HttpURLConnection? = null
    /**
     * Stays null unless a redirect was followed; otherwise it holds the last followed target.
     */
    private var redirectLocation: String? = null

    override fun addHeader(name: String?, value: String?) {
        // A null name or value is dropped without error.
        if (name == null || value == null) return
        requestHeaders.getOrPut(name) { mutableListOf() }.add(value)
    }

    override fun setRequestMethod(method: String): Boolean {
        requestMethod = method
        return true
    }

    override fun execute(): DownloadConnection.Connected {
        // A second call returns the response already held instead of opening another request.
        if (connection != null) return this
        // Allows MAX_REDIRECTS + 1 passes, the first request plus up to ten redirects;
        // `redirectsFollowed` counts from 0.
        repeat(MAX_REDIRECTS + 1) { redirectsFollowed ->
            val next = opener.open(currentUrl) as? HttpURLConnection
                ?: throw IOException("Download URL did not open an HTTP connection")
            // Any failure while configuring, connecting or reading the status disconnects this hop
            // before the error is rethrown.
            val code = try {
                DownloadConnectionTimeouts.apply(next)
                // Automatic following is turned off so this loop can apply its own origin and
                // method rules.
                next.instanceFollowRedirects = false
                next.requestMethod = requestMethod
                for ((name, values) in requestHeaders) {
                    for (value in values) next.addRequestProperty(name, value)
                }
                next.connect()
                next.responseCode
            } catch (error: Exception) {
                next.disconnect()
                throw error
            }
            // Any non-redirect status, including 404 or 500, becomes the final response.
            if (code !in REDIRECT_CODES) {
                connection = next
                return this
            }
            // On the eleventh pass (`redirectsFollowed` is 10), a further redirect is refused.
            if (redirectsFollowed == MAX_REDIRECTS) {
                closeRedirectConnection(next)
                throw ProtocolException("Too many download redirects")
            }
            val location = next.getHeaderField("Location")
            // A redirect status with no usable Location is returned as the final response, not
            // treated as an error.
            if (location.isNullOrBlank()) {
                connection = next
                return this
            }
            val redirectUrl = URL(currentUrl, location)
            if (redirectUrl.protocol != "http" && redirectUrl.protocol != "https") {
                closeRedirectConnection(next)
                throw ProtocolException("Unsupported download redirect protocol")
            }
            // Computed before `currentUrl` moves, because the comparison needs the old hop.
            val sameOrigin = sameOrigin(currentUrl, redirectUrl)
            closeRedirectConnection(next)
            currentUrl = redirectUrl
            redirectLocation = redirectUrl.toString()
            // For example, an Authorization header is dropped when the host changes, while Range
            // survives.
            if (!sameOrigin) requestHeaders = crossOriginTransportHeaders()
            // Only 303 forces GET; 301, 302, 307 and 308 keep the buffered method.
            if (code == HttpURLConnection.HTTP_SEE_OTHER) requestMethod = "GET"
        }
        // The last pass always either returns or throws, so this line is not expected to run.
        throw ProtocolException("Download redirect loop")
    }

    override fun getResponseCode(): Int = requireConnection().responseCode

    override fun getInputStream(): InputStream = requireConnection().inputStream

    /**
     * Each value list is copied, and a null list becomes an empty one.
     */
    override fun getResponseHeaderFields(): MutableMap<String, MutableList<String>>? =
        requireConnection().headerFields?.mapValuesTo(linkedMapOf()) { (_, values) -> values.orEmpty().toMutableList() }

    override fun getResponseHeaderField(name: String?): String? = requireConnection().getHeaderField(name)

    override fun getRedirectLocation(): String? = redirectLocation

    /**
     * For status codes of 400 and above, the error stream is closed because `inputStream` throws
     * for those codes. Close errors are ignored, and the disconnect and reset always run.
     */
    override fun release() {
        val active = connection ?: return
        try {
            (if (active.responseCode >= 400) active.errorStream else active.inputStream)?.close()
        } catch (_: IOException) {
        } finally {
            active.disconnect()
            connection = null
        }
    }

    /**
     * Returns copies, so callers cannot change the headers waiting to be sent.
     */
    override fun getRequestProperties(): MutableMap<String, MutableList<String>> =
        requestHeaders.mapValuesTo(linkedMapOf()) { (_, values) -> values.toMutableList() }

    /**
     * The name is matched case-insensitively, and the last value of the first matching name is
     * returned.
     */
    override fun getRequestProperty(key: String?): String? =
        requestHeaders.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.lastOrNull()

    /**
     * Throws `IllegalStateException` when called before a successful `execute`.
     */
    private fun requireConnection(): HttpURLConnection = checkNotNull(connection) {
        "Download connection has not executed"
    }

    /**
     * Closes the error stream if there is one, otherwise the input stream; it ignores close errors
     * and always disconnects.
     */
    private fun closeRedirectConnection(connection: HttpURLConnection) {
        try {
            (connection.errorStream ?: connection.inputStream)?.close()
        } catch (_: IOException) {
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val MAX_REDIRECTS = 10
        /**
         * 307 and 308 are written as literals, alongside the named 301, 302 and 303 constants.
         */
        val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )
    }

    private fun sameOrigin(first: URL, second: URL): Boolean =
        first.protocol.equals(second.protocol, ignoreCase = true) &&
            first.host.equals(second.host, ignoreCase = true) &&
            effectivePort(first) == effectivePort(second)

    /**
     * `URL.port` is -1 when the URL names no port.
     */
    private fun effectivePort(url: URL): Int =
        if (url.port >= 0) url.port else url.defaultPort

    // Only transport-level headers are carried over to a different origin.
    private fun crossOriginTransportHeaders(): LinkedHashMap<String, MutableList<String>> {
        // Names are matched case-insensitively, and the lists are copied so the new map shares no
        // lists with the old one.
        val retained = requestHeaders.filterKeys { name ->
            name.equals("Range", ignoreCase = true) ||
                name.equals("Accept", ignoreCase = true) ||
                name.equals("Accept-Encoding", ignoreCase = true)
        }
        return LinkedHashMap(retained.mapValues { (_, values) -> values.toMutableList() })
    }

}
