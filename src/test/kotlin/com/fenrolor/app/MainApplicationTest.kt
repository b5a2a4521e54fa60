/*
 * Checks what MainApplication sets up at start: OkDownload gets a RateLimitedConnectionFactory,
 * React Native's OkHttp client gets a 3 000 ms connect timeout, and repeated calls to
 * prepareDownloadCoordinator return one coordinator. Preparing that coordinator also moves a row
 * that Android left downloading to paused.
 */
package com.fenrolor.app

import com.facebook.react.modules.network.OkHttpClientProvider
import com.liulishuo.okdownload.OkDownload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainApplicationTest : HostTest() {
    @Test
    fun startWiresTheConnectionChainAndOneCoordinatorThatRecoversStaleClaims() {
        assertTrue(OkDownload.with().connectionFactory() is RateLimitedConnectionFactory)
        assertEquals(3_000, OkHttpClientProvider.getOkHttpClient().connectTimeoutMillis)
        // A claim left from an earlier process: Android owns the row, it is downloading, and it is
        // at attempt 2.
        host.sql(
            "INSERT INTO downloads (downloadUid, executionOwner, status, nativeAttempt) VALUES ('5', 'android', 'downloading', 2)",
        )
        assertNull(app.downloadCoordinatorOrNull())

        val store = app.prepareDownloadCoordinator(host.databaseFile.path)

        assertSame(store, app.prepareDownloadCoordinator(host.databaseFile.path))
        assertTrue(app.downloadCoordinatorOrNull() != null)
        host.query("SELECT status, nativeAttempt, nativeStopReason FROM downloads WHERE downloadUid = '5'") {
            it.moveToFirst()
            // Recovery moves the attempt from 2 to 3, pauses the row and records system-stopped as
            // the reason.
            assertEquals(listOf("paused", 3L, "system-stopped"), listOf(it.getString(0), it.getLong(1), it.getString(2)))
        }
    }
}
