/*
 * Moves a download record into host ownership and lets a worker claim it, both by optimistic
 * compare-and-set on the lifecycle store. Each method reads the record, asks the lifecycle policy
 * for the next state, and writes only if the stored record still equals what was read. It retries
 * up to maxCompareAndSetAttempts times. Handoff also asks the host scheduler to run, and records a
 * rejection when scheduling fails.
 */
package com.fenrolor.app

internal class DownloadHandoffCoordinator(
    private val store: DownloadLifecycleStore,
    private val scheduler: DownloadHostScheduler,
    private val nowMs: () -> Long,
    private val maxCompareAndSetAttempts: Int = 8
) {
    /**
     * Returns Missing when no record exists and Rejected when the policy or scheduler refuses. It
     * returns Accepted with the record's native attempt on success, and Contended only after every
     * compare-and-set try lost a race. A limit of zero or less skips the loop and yields Contended
     * at once.
     */
    fun handoff(downloadUid: String): DownloadHandoffResult {
        repeat(maxCompareAndSetAttempts) {
            val current = store.read(downloadUid) ?: return DownloadHandoffResult.Missing
            when (val preparation = DownloadLifecyclePolicy.prepareHandoff(
                current = current.state,
                nowMs = nowMs()
            )) {
                is HandoffPreparation.Accepted -> {
                    val updated = current.copy(state = preparation.state)
                    // Another writer changed the record first; read it again and retry.
                    if (preparation.changed && !store.compareAndSet(current, updated)) {
                        return@repeat
                    }
                    // A state that is unchanged and already downloading means the host already
                    // owns it, so no scheduling is requested.
                    if (!preparation.changed && updated.state.status == DownloadLifecyclePolicy.STATUS_DOWNLOADING) {
                        return DownloadHandoffResult.Accepted(
                            attempt = updated.state.nativeAttempt,
                            alreadyOwned = true
                        )
                    }
                    // Scheduling is requested only after the write succeeds, so a rejected
                    // schedule can be rolled back from exactly the record that was written.
                    return when (val schedule = scheduler.ensureScheduled()) {
                        HostScheduleResult.Accepted -> DownloadHandoffResult.Accepted(
                            attempt = updated.state.nativeAttempt,
                            alreadyOwned = !preparation.changed
                        )
                        is HostScheduleResult.Rejected -> {
                            // A null from the policy leaves the record alone. The single
                            // compare-and-set result is ignored, so a concurrent change wins and
                            // the caller still gets Rejected.
                            DownloadLifecyclePolicy.scheduleRejected(
                                current = updated.state,
                                expectedAttempt = updated.state.nativeAttempt,
                                reason = schedule.reason,
                                nowMs = nowMs()
                            )?.let { rejectedState ->
                                store.compareAndSet(
                                    expected = updated,
                                    replacement = updated.copy(state = rejectedState)
                                )
                            }
                            DownloadHandoffResult.Rejected(schedule.reason)
                        }
                    }
                }
                is HandoffPreparation.Rejected -> return DownloadHandoffResult.Rejected(
                    preparation.reason
                )
            }
        }
        return DownloadHandoffResult.Contended
    }

    /**
     * Returns the written record, or null when the record is missing, the policy refuses the
     * expected attempt, or every try lost its race.
     */
    fun claim(downloadUid: String, expectedAttempt: Long): DownloadLifecycleRecord? {
        repeat(maxCompareAndSetAttempts) {
            val current = store.read(downloadUid) ?: return null
            val state = DownloadLifecyclePolicy.claim(current.state, expectedAttempt, nowMs()) ?: return null
            val updated = current.copy(state = state)
            if (store.compareAndSet(current, updated)) return updated
        }
        return null
    }
}
