package com.fenrolor.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks in-flight publication reservations per capacity scope and rejects
 * work that would not fit into the free space minus a safety margin.
 */
class DownloadPublicationCapacity(
    private val safetyMarginBytes: Long = 256 * 1024 * 1024L,
) {
    private val reservations = ConcurrentHashMap<String, Long>()

    @Throws(StorageBackendException::class)
    fun <T> withReservation(
        validation: StorageDestinationValidation,
        requiredBytes: Long,
        block: () -> T,
    ): T {
        // A zero or negative reservation would not consume space, so it is rejected outright.
        require(requiredBytes > 0L) { "Publication reservation must be positive" }
        val scope = validation.capacityScope
        val free = validation.freeBytes
        // Without a scope or a free-space figure capacity cannot be checked, so the block runs
        // with no reservation.
        if (scope == null || free == null) return block()

        synchronized(reservations) {
            val reserved = reservations[scope] ?: 0L
            // Space already reserved by other in-flight publications in the same scope counts as
            // used, floored at zero.
            val available = (free - safetyMarginBytes - reserved).coerceAtLeast(0L)
            // A request exactly equal to the remaining space still fits.
            if (requiredBytes > available) {
                throw StorageBackendException(
                    "ENOSPC",
                    "Download needs $requiredBytes bytes but only $available bytes are available",
                )
            }
            reservations[scope] = reserved + requiredBytes
        }
        // The reservation is released even if the block throws.
        try {
            return block()
        } finally {
            synchronized(reservations) {
                // A missing entry counts as exactly this request, so the result is zero and the
                // entry is removed instead of going negative.
                val remaining = (reservations[scope] ?: requiredBytes) - requiredBytes
                if (remaining > 0L) reservations[scope] = remaining else reservations.remove(scope)
            }
        }
    }
}
