package com.fenrolor.app

import java.net.HttpURLConnection

object DownloadResumePolicy {
    /**
     * A server may ignore the Range header and reply with `200 OK` and the
     * complete body. Appending that body would duplicate the already-written
     * prefix, so the transfer restarts from byte zero instead (once).
     */
    fun restartFromBeginning(
        exactRange: Boolean,
        responseCode: Int?,
        offset: Long,
        alreadyRestarted: Boolean,
    ): Boolean =
        !exactRange &&
            responseCode == HttpURLConnection.HTTP_OK &&
            offset > 0L &&
            !alreadyRestarted
}
