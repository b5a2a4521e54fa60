/*
 * Exposes HeaderProbe to React Native JavaScript. Each probe() call builds a probe, registers it
 * under the caller's id so cancel(id) can reach it, and runs it on a pool. The promise is resolved
 * with status, url and a header map, or rejected with an error code. invalidate() cancels every
 * registered probe and stops the pool.
 */
package com.fenrolor.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HeaderProbeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * At most two probes run at once; any others wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * A reused id replaces the earlier entry, so cancel(id) reaches only the newest probe.
     */
    private val tasks = ConcurrentHashMap<String, HeaderProbe>()

    override fun getName(): String = "HeaderProbeModule"

    @ReactMethod
    fun probe(
        id: String,
        url: String,
        headers: ReadableMap,
        timeoutMs: Double,
        promise: Promise,
    ) {
        val task = HeaderProbe(OkHttpClientProvider.getOkHttpClient())
        // Values are stringified with toString, so a JavaScript number 1 arrives as a Double and
        // is sent as "1.0".
        val requestHeaders = headers.toHashMap().mapValues { it.value.toString() }
        // The probe is registered before it is queued, so a cancel sent right after probe() still
        // finds it.
        tasks[id] = task
        executor.execute {
            try {
                // The timeout is truncated: 0.5 becomes 0, require fails, and the promise is
                // rejected with ERR_NETWORK.
                val result = task.execute(url, requestHeaders, timeoutMs.toLong())
                promise.resolve(Arguments.createMap().apply {
                    putInt("status", result.status)
                    putString("url", result.url)
                    putMap("headers", Arguments.createMap().apply {
                        result.headers.forEach { (name, value) -> putString(name, value) }
                    })
                })
            } catch (e: InterruptedIOException) {
                // SocketTimeoutException, which HeaderProbe throws when its deadline has passed,
                // is an InterruptedIOException and lands here; HeaderProbe's "Cancelled"
                // IOException falls through to ERR_NETWORK.
                promise.reject("ECONNABORTED", "Header probe timed out")
            } catch (e: Exception) {
                promise.reject("ERR_NETWORK", "Header probe failed")
            } finally {
                // The entry is removed only while it still maps to this probe, so a newer probe
                // using the same id stays registered.
                tasks.remove(id, task)
            }
        }
    }

    @ReactMethod
    fun cancel(id: String) {
        tasks[id]?.cancel()
    }

    override fun invalidate() {
        tasks.values.forEach { it.cancel() }
        tasks.clear()
        // shutdownNow interrupts running workers and drops queued work.
        executor.shutdownNow()
        super.invalidate()
    }
}
