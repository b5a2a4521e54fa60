/*
 * An item is removed only when no database entry references it and its nonzero added time is
 * strictly earlier than the reconciliation time; added 100 with reconciliation 100 is kept.
 */
package com.fenrolor.app

internal object MediaStorePendingCleanupPolicy {
    fun shouldRemove(
        dateAddedEpochSeconds: Long,
        reconciliationEpochSeconds: Long,
        isDatabaseReferenced: Boolean,
    ): Boolean = !isDatabaseReferenced &&
        dateAddedEpochSeconds > 0L &&
        dateAddedEpochSeconds < reconciliationEpochSeconds
}
