/*
 * Pure functions that compute the next download-lifecycle state from the current one. Each returns
 * an updated copy, or null or Rejected when the current owner, status or attempt does not allow
 * the transition. The nativeAttempt counter goes up on handoff, pause, rescheduling, retry, cancel
 * and stale-claim recovery. A claim, schedule rejection or callback that still carries an older
 * attempt number therefore fails its equality check. Status values are compared as plain strings,
 * so a row in any status a guard does not list is refused.
 */
package com.fenrolor.app

/**
 * Pure native-lifecycle transitions.
 */
internal object DownloadLifecyclePolicy {
    const val STATUS_PENDING = "pending"
    const val STATUS_DOWNLOADING = "downloading"
    const val STATUS_PAUSED = "paused"
    const val STATUS_TRANSFERRED = "native-transferred"
    const val STATUS_ERROR = "error"

    /**
     * Handoff can be repeated safely: a row ANDROID already owns as pending or downloading is
     * accepted unchanged. Only a JS-owned pending row moves to ANDROID, with a new attempt number
     * (for example 3 becomes 4).
     */
    fun prepareHandoff(
        current: DownloadLifecycleState,
        nowMs: Long,
    ): HandoffPreparation {
        if (
            current.executionOwner == DownloadExecutionOwner.ANDROID &&
            current.status in setOf(STATUS_PENDING, STATUS_DOWNLOADING)
        ) {
            return HandoffPreparation.Accepted(
                state = current,
                changed = false,
            )
        }
        // Every other combination is refused, such as an ANDROID row that is paused or a JS row
        // that is downloading.
        if (
            current.executionOwner != DownloadExecutionOwner.JS ||
            current.status != STATUS_PENDING
        ) {
            return HandoffPreparation.Rejected("row-not-eligible")
        }

        return HandoffPreparation.Accepted(
            state = current.copy(
                executionOwner = DownloadExecutionOwner.ANDROID,
                status = STATUS_PENDING,
                nativeAttempt = current.nativeAttempt + 1,
                nativeStopReason = "",
                nativeUpdatedAt = nowMs,
            ),
            changed = true,
        )
    }

    /**
     * Starts a pending ANDROID row only when expectedAttempt matches. The attempt is kept, so the
     * same number later passes isCurrentCallback. For example, a claim with 4 after a pause has
     * set the attempt to 5 returns null.
     */
    fun claim(
        current: DownloadLifecycleState,
        expectedAttempt: Long,
        nowMs: Long,
    ): DownloadLifecycleState? {
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status != STATUS_PENDING ||
            current.nativeAttempt != expectedAttempt
        ) {
            return null
        }
        return current.copy(
            status = STATUS_DOWNLOADING,
            nativeStopReason = "",
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * Gives a pending row back to JS and records the reason, keeping status and attempt. A later
     * prepareHandoff sees JS plus pending and issues attempt plus one.
     */
    fun scheduleRejected(
        current: DownloadLifecycleState,
        expectedAttempt: Long,
        reason: String,
        nowMs: Long,
    ): DownloadLifecycleState? {
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status != STATUS_PENDING ||
            current.nativeAttempt != expectedAttempt
        ) {
            return null
        }
        return current.copy(
            executionOwner = DownloadExecutionOwner.JS,
            nativeStopReason = reason,
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * Raising the attempt makes any claim or callback still holding the old number fail its match.
     */
    fun pause(
        current: DownloadLifecycleState,
        reason: String,
        nowMs: Long,
    ): DownloadLifecycleState? {
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status !in setOf(STATUS_PENDING, STATUS_DOWNLOADING)
        ) {
            return null
        }
        return current.copy(
            status = STATUS_PAUSED,
            nativeAttempt = current.nativeAttempt + 1,
            nativeStopReason = reason,
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * Works like pause, but the status stays pending, so the next claim must pass the new attempt
     * number.
     */
    fun interruptForReschedule(
        current: DownloadLifecycleState,
        reason: String,
        nowMs: Long,
    ): DownloadLifecycleState? {
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status !in setOf(STATUS_PENDING, STATUS_DOWNLOADING)
        ) {
            return null
        }
        return current.copy(
            status = STATUS_PENDING,
            nativeAttempt = current.nativeAttempt + 1,
            nativeStopReason = reason,
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * The attempt is left alone here because pause already raised it. The paused row becomes
     * claimable under that number.
     */
    fun resume(
        current: DownloadLifecycleState,
        nowMs: Long,
    ): DownloadLifecycleState? {
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status != STATUS_PAUSED
        ) {
            return null
        }
        return current.copy(
            status = STATUS_PENDING,
            nativeStopReason = "",
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * Only error rows can be retried. The fixed reason marks the new attempt as started by the
     * user.
     */
    fun retry(
        current: DownloadLifecycleState,
        nowMs: Long,
    ): DownloadLifecycleState? {
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status != STATUS_ERROR
        ) {
            return null
        }
        return current.copy(
            status = STATUS_PENDING,
            nativeAttempt = current.nativeAttempt + 1,
            nativeStopReason = "manual-retry",
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * Invalidates the running or scheduled attempt. User cancellation is an
     * error boundary, not the absence of a row; rows already cancelled are
     * left unchanged.
     */
    fun cancel(
        current: DownloadLifecycleState,
        reason: String,
        nowMs: Long,
    ): DownloadLifecycleState? {
        // The earlier cancellation is only recognised through the stored reason's -cancelled
        // suffix. A reason without that suffix leaves the row cancellable again, and each such
        // cancel raises the attempt. Error rows from other failures can still be cancelled, and
        // their reason is overwritten.
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status !in setOf(
                STATUS_PENDING,
                STATUS_DOWNLOADING,
                STATUS_PAUSED,
                STATUS_ERROR,
            ) ||
            (
                current.status == STATUS_ERROR &&
                    current.nativeStopReason.endsWith("-cancelled")
            )
        ) {
            return null
        }
        return current.copy(
            status = STATUS_ERROR,
            nativeAttempt = current.nativeAttempt + 1,
            nativeStopReason = reason,
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * A leftover claim is treated as an interrupted network transfer and
     * paused under a new attempt.
     */
    fun recoverStaleClaim(
        current: DownloadLifecycleState,
        nowMs: Long,
    ): DownloadLifecycleState? {
        // Pending and paused rows are left alone; only a row still marked downloading counts as a
        // leftover claim.
        if (
            current.executionOwner != DownloadExecutionOwner.ANDROID ||
            current.status != STATUS_DOWNLOADING
        ) {
            return null
        }
        return current.copy(
            status = STATUS_PAUSED,
            nativeAttempt = current.nativeAttempt + 1,
            nativeStopReason = "system-stopped",
            nativeUpdatedAt = nowMs,
        )
    }

    /**
     * True only for the exact attempt that was claimed while it is still downloading. After any
     * pause, reschedule or cancel, callbacks from older attempts return false.
     */
    fun isCurrentCallback(
        current: DownloadLifecycleState,
        callbackAttempt: Long,
    ): Boolean =
        current.executionOwner == DownloadExecutionOwner.ANDROID &&
            current.status == STATUS_DOWNLOADING &&
            current.nativeAttempt == callbackAttempt
}
