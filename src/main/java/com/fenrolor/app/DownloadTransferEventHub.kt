/*
 * Buffers transfer events while no sink is attached and otherwise hands them straight to the
 * attached sink, with every step under one lock. attach replays the buffer into a new sink before
 * exposing it, publish either emits or queues, and a sink that throws is detached so its event is
 * queued again. The queue keeps one event per task and name, lets a terminal event replace
 * everything queued for its task, and caps its size.
 */
package com.fenrolor.app

import android.util.Log

class DownloadTransferEventHub {
  private companion object {
    const val EVENT_COMPLETED = "download-completed"
    const val EVENT_ERROR = "download-error"
    /**
     * Past this size, non-terminal events are evicted first, oldest first.
     */
    const val MAX_PENDING_EVENTS = 512
    const val TAG = "DownloadTransferEvents"
  }

  private val lock = Any()
  /**
   * Keyed by "taskId:name"; insertion order sets both replay and eviction order.
   */
  private val pendingEvents = LinkedHashMap<String, DownloadTransferEvent>()
  private var sink: DownloadTransferEventSink? = null

  fun attach(newSink: DownloadTransferEventSink): List<DownloadTransferEvent> =
    synchronized(lock) {
      // Cleared first so that a replay which throws leaves no sink attached.
      sink = null
      val snapshot = pendingEvents.values.toList()
      pendingEvents.clear()
      var replayed = 0
      try {
        // Replay is serial and incomplete delivery fails before the sink becomes visible.
        snapshot.forEach { event ->
          newSink.emit(
            event.copy(
              payload = event.payload + ("bridgeReplay" to true),
            ),
          )
          replayed += 1
        }
      } catch (error: RuntimeException) {
        // Only undelivered events are requeued, while the whole snapshot is still returned.
        snapshot.drop(replayed).forEach(::queueLocked)
        Log.w(TAG, "Could not replay transfer events to React", error)
        return snapshot
      }
      sink = newSink
      snapshot
    }

  fun detach(expectedSink: DownloadTransferEventSink) {
    synchronized(lock) {
      // The identity check stops a stale detach from clearing a newer sink.
      if (sink === expectedSink) {
        sink = null
      }
    }
  }

  fun publish(event: DownloadTransferEvent) {
    synchronized(lock) {
      sink?.let { activeSink ->
        try {
          activeSink.emit(event)
        } catch (error: RuntimeException) {
          // Drop the failing sink and keep the event for the next attach.
          sink = null
          queueLocked(event)
          Log.w(TAG, "React rejected a transfer event; retaining it", error)
        }
        return
      }
      queueLocked(event)
    }
  }

  internal fun pendingCount(): Int = synchronized(lock) { pendingEvents.size }

  private fun queueLocked(event: DownloadTransferEvent) {
    if (event.name == EVENT_COMPLETED || event.name == EVENT_ERROR) {
      // A terminal event removes all queued events of its task, including an earlier terminal one.
      pendingEvents.entries.removeAll { (_, existing) -> existing.taskId == event.taskId }
    // Terminal status is authoritative; never let a delayed progress signal resurrect a task.
    } else if (pendingEvents.values.any { existing ->
        existing.taskId == event.taskId &&
          (existing.name == EVENT_COMPLETED || existing.name == EVENT_ERROR)
      }
    ) {
      return
    }

    val key = "${event.taskId}:${event.name}"
    // Removing first moves a repeated key such as "7:progress" to the newest position.
    pendingEvents.remove(key)
    pendingEvents[key] = event
    while (pendingEvents.size > MAX_PENDING_EVENTS) {
      val victim =
        pendingEvents.entries
          .firstOrNull { (_, existing) ->
            existing.name != EVENT_COMPLETED && existing.name != EVENT_ERROR
          }?.key ?: pendingEvents.keys.first()
      pendingEvents.remove(victim)
    }
  }
}
