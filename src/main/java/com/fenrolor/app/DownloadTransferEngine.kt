/*
 * Runs transfers for the logical download contract in two ways. Whole-file requests become
 * OkDownload tasks, and their listener reports metadata, progress and the end cause. Requests with
 * a byte range use a raw OkDownload connection on a small worker pool; bytes go to a temporary
 * part file that is renamed into place. Each request id has entries in several concurrent maps
 * that are cleared together when a terminal event goes out or the request is dropped. A
 * per-download cancellation generation, captured at enqueue and bumped by cancelByDownloadUid,
 * lets late callbacks, workers and delayed retries see that their run is stale and stop without
 * emitting anything.
 */
package com.fenrolor.app

import android.os.Handler
import android.os.Looper
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.connection.DownloadConnection
import com.liulishuo.okdownload.core.exception.ServerCanceledException
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * OkDownload behind the logical download transfer contract.
 */
class DownloadTransferEngine(
  private val eventHub: DownloadTransferEventHub = DownloadTransferEventHub(),
) : DownloadPipelineTransport {
  /**
   * Constants for the byte-range path; both are used only by runExactRangeTask.
   */
  private companion object {
    /** Read buffer size for byte-range transfers. */
    const val EXACT_RANGE_BUFFER_BYTES = 64 * 1024

    /**
     * Temporary byte-range part. The destination is only written by renaming
     * a completed part, and each run resets any leftover part first.
     */
    const val EXACT_RANGE_PART_SUFFIX = ".range-part"
  }

  /**
   * Built by inspectDownloadedFile, or by hand for range-contract and byte-range failures.
   * putResponseDetails copies its four flags into every completion and error payload, and status
   * alone decides between a completion and an error.
   */
  private data class FileInspection(
    val status: FileInspectionStatus,
    val looksLikeHtml: Boolean,
    val challengeMarkup: Boolean,
    val failureReason: String = "",
    val recognizedMedia: Boolean = false,
    val invalidPayload: Boolean = false
  )

  /**
   * MEDIA means the inspector accepted the head bytes. INVALID means it rejected them or a range
   * contract failed. UNREADABLE means the file never became readable within the read schedule, or
   * inspection was interrupted. taskEnd maps UNREADABLE to INSPECTION_FAILED and INVALID to
   * INVALID_RESPONSE.
   */
  private enum class FileInspectionStatus {
    MEDIA,
    INVALID,
    UNREADABLE,
  }

  /**
   * Status code plus selected response headers, with an absent header stored as an empty string.
   * For OkDownload tasks, recordResponse keeps the latest one per request id; for byte-range runs
   * it is built straight from the connection.
   */
  private data class ResponseMetadata(
    val statusCode: Int,
    val server: String,
    val cfMitigated: String,
    val contentType: String,
    val retryAfter: String,
    val contentRange: String,
    val contentLength: String
  )

  /**
   * emitEvent and publishLogicalEvent publish through this dispatcher, while
   * publishLifecycleInvalidation publishes on the hub directly.
   */
  private val eventDispatcher = DownloadTransferEventDispatcher(eventHub)

  override fun setDurableEventObserver(
    observer: DownloadTransferEventObserver?,
  ) {
    /**
     * The observer is held by the dispatcher, so it sees only events published through the
     * dispatcher.
     */
    eventDispatcher.setDurableObserver(observer)
  }

  /**
   * Read times, in ms from the first attempt, for inspections that allow retries: reads at 0, 50,
   * 150 and 300 ms, so at most 300 ms of sleeping in total.
   */
  private val completionInspectionDelays = longArrayOf(0, 50, 150, 300)

  /**
   * Runs post-completion inspection off the OkDownload callback thread, because it reads the file
   * and may sleep. Two threads cap how many inspections run at once.
   */
  private val completionExecutor = Executors.newFixedThreadPool(2)

  /**
   * Runs byte-range workers; with two threads, a third range request waits in the pool queue until
   * one finishes.
   */
  private val exactRangeExecutor = Executors.newFixedThreadPool(2)

  /**
   * A single thread, so the quiet-period watches of several cancelByDownloadUid calls run one
   * after another rather than in parallel.
   */
  private val cancellationExecutor = Executors.newSingleThreadExecutor()

  /**
   * Upper bound on each cancellation watch; if the files have not gone quiet by then, onStopped
   * receives false.
   */
  private val cancellationTimeoutMs = 2_000L

  /**
   * How long every monitored file must keep the same size and modification time, with nothing
   * active, before a cancellation counts as clean.
   */
  private val writerQuietPeriodMs = 300L

  /**
   * Sleep between rounds of the cancellation watch.
   */
  private val cancellationPollMs = 50L

  // Store active download tasks
  private val taskStore = ConcurrentHashMap<Int, DownloadTask>()
  /**
   * Running byte-range workers keyed by request id. Removal usually passes the task instance too,
   * so an old run's cleanup cannot drop a newer task registered under the same id.
   */
  private val exactRangeTasks = ConcurrentHashMap<Int, ExactRangeTask>()
  /**
   * Time of the last emitted progress event per request id, used by the listener's throttle;
   * byte-range workers keep a local timer instead.
   */
  private val lastProgressUpdate = ConcurrentHashMap<Int, Long>()
  /**
   * The same interval also throttles byte-range progress inside runExactRangeTask.
   */
  private val progressUpdateInterval = 200L // Update every 200ms max
  
  // Retry logic for challenge pages and failures
  private val retryAttempts = ConcurrentHashMap<Int, Int>()
  /**
   * Records the cancellation generation in which a request already restarted from byte zero. The
   * next error in that generation then passes alreadyRestarted = true to DownloadResumePolicy.
   */
  private val resumeRestartGenerations = ConcurrentHashMap<Int, Long>()
  /**
   * Request ids waiting for a delayed retry, mapped to their download uid. A posted retry runs
   * only while this entry still names the expected uid, so removing the entry is how action and
   * cancelByDownloadUid stop it.
   */
  private val pendingRetryDownloadUids = ConcurrentHashMap<Int, Int>()
  /**
   * Guards multi-map steps that must not interleave with a cancellation: registration and enqueue,
   * generation bumps, retry enqueue checks and clearRetryTrackingForGeneration.
   */
  private val retryLifecycleLock = Any()
  /**
   * Per download uid, a counter that cancelByDownloadUid increments; a missing entry counts as 0.
   */
  private val downloadCancellationGenerations = ConcurrentHashMap<Int, Long>()
  /**
   * The download generation each request id was registered under. clearRetryTrackingForGeneration
   * clears a request only when this still matches, so a stale run cannot wipe the state of a newer
   * request that reuses the id.
   */
  private val requestCancellationGenerations = ConcurrentHashMap<Int, Long>()
  /**
   * Retries per request before an error is reported; with the 1 s base the waits are 1, 2 and 4 s.
   */
  private val maxRetryAttempts = 3
  /**
   * Doubled for each earlier attempt: delay = base × 2^attempts, so 4000 ms before the third
   * retry.
   */
  private val baseRetryDelay = 1000L // 1 second base delay
  
  // Store original request data for retry purposes
  private val originalRequests = ConcurrentHashMap<Int, DownloadTransferRequest>()
  
  // Track response data for better error reporting
  private val responseMetadata = ConcurrentHashMap<Int, ResponseMetadata>()

  /** Cancel every tracked request and clear all tracking state. */
  fun cancelAll() {
    // Iterates over a snapshot of the keys, so removals made while cancelling cannot disturb the
    // loop. A failure on one task is logged and the rest are still cancelled.
    for (requestId in taskStore.keys.toList()) {
      try {
        taskStore[requestId]?.cancel()
      } catch (t: Exception) {
        println("Error canceling task $requestId: ${t.message}")
      }
    }
    // This only sets the flag and releases the connection. The worker stops at its next check, and
    // because the maps are cleared below, its cleanup finds no matching generation and emits
    // nothing.
    for (task in exactRangeTasks.values) task.cancel()
    taskStore.clear()
    exactRangeTasks.clear()
    lastProgressUpdate.clear()
    retryAttempts.clear()
    resumeRestartGenerations.clear()
    pendingRetryDownloadUids.clear()
    // Generations are dropped too, so later requests for any download start again at generation 0.
    downloadCancellationGenerations.clear()
    requestCancellationGenerations.clear()
    originalRequests.clear()
    responseMetadata.clear()
  }

  /**
   * Attaches a sink and returns the transfers the caller should treat as live. These are merged by
   * DownloadTransferRecoveryPolicy from three sources: active requests before attaching, the uid
   * and attempt of each replayed event, and active requests afterwards. The lock keeps
   * registration and clearRetryTrackingForGeneration from running between the snapshots.
   */
  fun prepareEventSink(sink: DownloadTransferEventSink): List<DownloadTransferIdentity> =
    synchronized(retryLifecycleLock) {
      val before = activeRequests()
      // Events whose downloadUid is not a Number are skipped. That includes
      // native-state-invalidated events, which carry the uid as a string. A missing or non-numeric
      // attempt gives null.
      val replay = eventHub.attach(sink).mapNotNull { event ->
        val downloadUid = (event.payload["downloadUid"] as? Number)?.toInt()
          ?: return@mapNotNull null
        DownloadTransferIdentity(
          downloadUid = downloadUid,
          attempt = (event.payload["attempt"] as? Number)?.toDouble(),
        )
      }
      DownloadTransferRecoveryPolicy.merge(before, replay, activeRequests())
    }

  /**
   * Every request still held in originalRequests, including ones waiting for a delayed retry, as
   * uid and attempt pairs.
   */
  private fun activeRequests(): List<DownloadTransferIdentity> =
    originalRequests.values.map {
      DownloadTransferIdentity(
        downloadUid = it.downloadUid,
        attempt = it.attempt,
      )
    }

  fun detachEventSink(sink: DownloadTransferEventSink) {
    eventHub.detach(sink)
  }

  /**
   * The task id is the numeric uid when the string parses, so "42" gives 42; otherwise it is the
   * string's hashCode. The uid itself stays a string in the payload.
   */
  fun publishLifecycleInvalidation(
    downloadUid: String,
    attempt: Long,
  ) {
    val numeric = downloadUid.toIntOrNull()
    eventHub.publish(
      DownloadTransferEvent(
        name = "native-state-invalidated",
        taskId = numeric ?: downloadUid.hashCode(),
        payload = mapOf(
          "downloadUid" to downloadUid,
          "attempt" to attempt,
        ),
      ),
    )
  }

  override fun publishLogicalEvent(event: DownloadTransferEvent) {
    eventDispatcher.publish(event)
  }

  /**
   * Make a download request
   * @param request Download request parameters
   * @return Task ID for the download
   */
  override fun makeRequest(request: DownloadTransferRequest): Int {
    // Apply current session speed limit if provided on this request
    applySpeedLimitFrom(request)
    // Validate URL format before processing
    if (!isValidUrl(request.url)) {
      // Rejected before anything is tracked, so nothing has to be rolled back.
      throw InvalidDownloadUrlException(request.url)
    }
    val file = File(request.filePath)
    val destinationDirectory = file.parentFile
      ?: throw IllegalArgumentException("Download destination has no parent")
    // A destination without a parent directory is refused. A missing directory is created, and the
    // request fails only if the directory still does not exist after mkdirs.
    if (!destinationDirectory.isDirectory && !destinationDirectory.mkdirs()) {
      throw IllegalStateException("Could not create download destination")
    }

    // Byte-range requests skip OkDownload tasks entirely and run on exactRangeExecutor.
    if (request.byteRange != null)
      return makeExactRangeRequest(request)

    val taskBuilder = DownloadTask.Builder(request.url, file)
      .setConnectionCount(request.connectionCount)
      .setMinIntervalMillisCallbackProcess(3000) // 3-second callback intervals
    
    // Add headers if provided, with validation
    for ((key, value) in request.headers) {
      // The reserved route header is only taken from networkRouteId below.
      if (key.equals(INTERNAL_NETWORK_ROUTE_HEADER, ignoreCase = true))
        continue
      // Validate header key-value pairs
      if (isValidHeaderValue(key, value)) {
        // Headers that fail isValidHeaderValue are dropped with a log line instead of failing the
        // request.
        taskBuilder.addHeader(key, value)
      } else {
        // Log invalid header but don't fail the download
        println("Warning: Invalid header value for key '$key'")
      }
    }
    // A null or blank route id adds no route header at all.
    request.networkRouteId?.takeIf { it.isNotBlank() }?.let {
      taskBuilder.addHeader(INTERNAL_NETWORK_ROUTE_HEADER, it)
    }
    
    val task = taskBuilder.build()

    // The tag carries the download uid. The listener reads it back with a cast to Int, and
    // cancelByDownloadUid compares against it.
    task.tag = request.downloadUid

    // The generation read and the map writes happen under the lock used for generation bumps, so
    // the request is recorded with exactly one generation and a concurrent cancellation sees it
    // either fully registered or not at all.
    synchronized(retryLifecycleLock) {
      // A download that was never cancelled is at generation 0.
      val generation =
        downloadCancellationGenerations[request.downloadUid] ?: 0L
      originalRequests[request.id] = request
      requestCancellationGenerations[request.id] = generation
      taskStore[request.id] = task
      try {
        task.enqueue(getListener(request.id))
      } catch (error: Exception) {
        // If enqueue throws, the three entries added above are removed so no tracking remains for
        // a request that never started, and the error reaches the caller.
        taskStore.remove(request.id)
        originalRequests.remove(request.id)
        requestCancellationGenerations.remove(request.id)
        throw error
      }
    }
    return request.id
  }

  /**
   * Registers a byte-range request the same way makeRequest does, but submits a worker instead of
   * an OkDownload task. The generation captured here travels with the worker, which checks it
   * before touching any file.
   */
  private fun makeExactRangeRequest(request: DownloadTransferRequest): Int {
    val task = ExactRangeTask(request)
    val cancellationGeneration: Long
    synchronized(retryLifecycleLock) {
      cancellationGeneration = downloadCancellationGenerations[
        request.downloadUid
      ] ?: 0L
      originalRequests[request.id] = request
      requestCancellationGenerations[request.id] = cancellationGeneration
      exactRangeTasks[request.id] = task
      try {
        // A rejected submission throws into the catch, which rolls back the registration;
        // remove(id, task) removes only this task instance.
        exactRangeExecutor.execute {
          runExactRangeTask(task, cancellationGeneration)
        }
      } catch (error: Exception) {
        exactRangeTasks.remove(request.id, task)
        originalRequests.remove(request.id)
        requestCancellationGenerations.remove(request.id)
        throw error
      }
    }
    return request.id
  }

  /**
   * Performs one byte-range attempt. It checks the generation, resets old files, sends a Range
   * request and validates the response against the range. It streams exactly length bytes into the
   * part file, syncs it, renames it over the destination, inspects it, then emits completion. Any
   * exception, including contract failures and cancellation, deletes the part file and goes to
   * handleExactRangeFailure; finally always releases the connection and unregisters this task
   * instance.
   */
  private fun runExactRangeTask(
    task: ExactRangeTask,
    cancellationGeneration: Long,
  ) {
    val request = task.request
    val byteRange = requireNotNull(request.byteRange)
    val destination = File(request.filePath)
    // For a destination /x/a.mp4, bytes go to /x/a.mp4.range-part until the rename.
    val partial = File(request.filePath + EXACT_RANGE_PART_SUFFIX)
    // Declared outside the try so the failure handler can include the response headers when the
    // error comes after the response arrived; it stays null for earlier failures.
    var observedResponse: ResponseMetadata? = null
    try {
      // A cancellation since enqueue drops the request quietly, before any file is touched.
      if (!isCancellationGenerationCurrent(
          request.downloadUid,
          cancellationGeneration,
        )
      ) {
        clearRetryTrackingForGeneration(
          request.id,
          cancellationGeneration,
        )
        return
      }
      // Both files are removed up front, so a failed run never leaves the destination with bytes
      // from an earlier attempt; if either delete fails, the attempt fails.
      if (partial.exists() && !partial.delete()) throw IOException(
        "Could not reset an incomplete byte-range unit",
      )
      if (destination.exists() && !destination.delete()) throw IOException(
        "Could not reset a byte-range destination",
      )
      val opened = OkDownload.with().connectionFactory().create(request.url)
      // Stored before execute so a cancel on another thread can release the connection while the
      // worker is still using it.
      task.connection = opened
      // Caller headers are copied except Range and the route header, which come only from
      // byteRange and networkRouteId below. Invalid headers are skipped without a log line here.
      request.headers.forEach { (key, value) ->
        if (!key.equals("Range", ignoreCase = true) &&
          !key.equals(
            INTERNAL_NETWORK_ROUTE_HEADER,
            ignoreCase = true,
          ) &&
          isValidHeaderValue(key, value)
        ) opened.addHeader(key, value)
      }
      // In HTTP Range syntax both bounds are inclusive, which is why endInclusive is sent rather
      // than an exclusive end.
      opened.addHeader(
        "Range",
        "bytes=${byteRange.offset}-${byteRange.endInclusive}",
      )
      request.networkRouteId?.takeIf { it.isNotBlank() }?.let {
        opened.addHeader(INTERNAL_NETWORK_ROUTE_HEADER, it)
      }
      val response = opened.execute()
      val metadata = responseMetadata(response)
      observedResponse = metadata
      // The policy returns a message when the response does not match the requested range. That
      // message becomes an ExactRangeResponseException, which is never retried.
      DownloadByteRangePolicy.validate(
        byteRange,
        DownloadByteRangeResponse(
          statusCode = metadata.statusCode,
          contentRange = metadata.contentRange,
          contentLength = metadata.contentLength,
        ),
      )?.let { throw ExactRangeResponseException(it) }

      // Checked after the blocking execute, so a cancel during connect stops the attempt before
      // any event or write.
      if (task.cancelled) throw IOException(
        "Byte-range transfer was cancelled",
      )
      // Total bytes reported is the requested range length, not a length taken from the server.
      val metadataPayload = mutableMapOf<String, Any?>(
        "downloadUid" to request.downloadUid,
        "totalBytes" to byteRange.length.toDouble(),
      )
      putAttempt(metadataPayload, request.attempt)
      emitEvent(
        "download-metadata",
        request.id,
        metadataPayload,
      )

      var received = 0L
      // Starting at 0 means the first chunk always emits a progress event.
      var lastProgressAt = 0L
      FileOutputStream(partial).use { raw ->
        BufferedOutputStream(raw).use { output ->
          response.inputStream.use { input ->
            val buffer = ByteArray(EXACT_RANGE_BUFFER_BYTES)
            while (true) {
              // Checked once per buffer, so a cancel stops the copy after at most one more read.
              if (task.cancelled) throw IOException(
                "Byte-range transfer was cancelled",
              )
              val read = input.read(buffer)
              if (read < 0) break
              // A zero-length read loops again without counting anything.
              if (read == 0) continue
              received += read
              // Checked before writing, so the part file never holds more than length bytes.
              if (received > byteRange.length)
                throw ExactRangeResponseException(
                  "The media server returned too many byte-range bytes",
                )
              output.write(buffer, 0, read)
              val now = System.currentTimeMillis()
              // Throttled to one event per progressUpdateInterval (200 ms).
              if (now - lastProgressAt >= progressUpdateInterval) {
                emitExactRangeProgress(request, received, byteRange.length)
                lastProgressAt = now
              }
            }
          }
          output.flush()
          // The buffer is flushed and the file descriptor synced before the rename, so the
          // committed destination holds bytes already forced to the device.
          raw.fd.sync()
        }
      }
      // A short body, for example 900 bytes for a 1000-byte range, fails the attempt as a contract
      // failure and is not retried.
      if (received != byteRange.length)
        throw ExactRangeResponseException(
          "Expected ${byteRange.length} byte-range bytes but received $received",
        )
      // A cancel or generation bump that arrives after the last read still prevents the rename.
      if (task.cancelled ||
        !isCancellationGenerationCurrent(
          request.downloadUid,
          cancellationGeneration,
        )
      ) {
        throw IOException("Byte-range transfer was cancelled")
      }
      // The destination appears only after every check above has passed; a failed rename fails the
      // attempt.
      if (!partial.renameTo(destination)) throw IOException(
        "Could not commit the completed byte-range unit",
      )
      // A final event at 100 percent, since the throttle may have skipped the last chunk.
      emitExactRangeProgress(request, received, byteRange.length)
      // Reads are retried over completionInspectionDelays, and the file must have exactly the
      // range length.
      val inspection = inspectDownloadedFile(
        destination,
        byteRange.length,
        true,
        metadata.contentType,
        requestMediaPayloadMode(request.id),
      )
      // A payload the inspector rejects becomes a contract failure, so it is reported as
      // INVALID_RESPONSE and not retried.
      if (inspection.status != FileInspectionStatus.MEDIA)
        throw ExactRangeResponseException(inspection.failureReason)
      val completionPayload = mutableMapOf<String, Any?>(
        "downloadUid" to request.downloadUid,
        "id" to request.id,
        "filePath" to destination.absolutePath,
        "url" to request.url,
      )
      putAttempt(completionPayload, request.attempt)
      putResponseDetails(
        completionPayload,
        metadata,
        inspection,
      )
      emitEvent("download-completed", request.id, completionPayload)
      // Runs after the completion event and drops all tracking for the id, unless a newer
      // generation has taken it.
      clearRetryTrackingForGeneration(
        request.id,
        cancellationGeneration,
      )
    } catch (error: Exception) {
      // The part file is deleted on every failure, so a retry always starts from an empty part
      // file.
      partial.delete()
      handleExactRangeFailure(
        task,
        cancellationGeneration,
        observedResponse,
        error,
      )
    } finally {
      // cancel may already have released the connection; runCatching ignores any failure from this
      // release.
      runCatching {
        task.connection?.release()
      }
      task.connection = null
      // Removes only this instance, so a retry already registered under the same id keeps its
      // entry.
      exactRangeTasks.remove(request.id, task)
    }
  }

  /**
   * The percentage is truncated, so 999 of 1000 bytes gives 99. Speed is always reported as 0 for
   * byte ranges.
   */
  private fun emitExactRangeProgress(
    request: DownloadTransferRequest,
    receivedBytes: Long,
    totalBytes: Long,
  ) {
    val payload = mutableMapOf<String, Any?>(
      "downloadUid" to request.downloadUid,
      "id" to request.id,
      "progress" to ((receivedBytes.toDouble() / totalBytes) * 100).toInt(),
      "downloadSpeed" to 0L,
      "receivedBytes" to receivedBytes.toDouble(),
    )
    putAttempt(payload, request.attempt)
    emitEvent("download-progress", request.id, payload)
  }

  /**
   * Chooses between a delayed retry and a terminal error for a failed byte-range attempt. A
   * cancelled task or stale generation ends silently. Contract failures, challenge responses and
   * 4xx responses are never retried. Other failures retry up to maxRetryAttempts times with
   * doubling delays, provided the original request is still tracked.
   */
  private fun handleExactRangeFailure(
    task: ExactRangeTask,
    cancellationGeneration: Long,
    response: ResponseMetadata?,
    error: Exception,
  ) {
    val request = task.request
    if (task.cancelled ||
      !isCancellationGenerationCurrent(
        request.downloadUid,
        cancellationGeneration,
      )
    ) {
      clearRetryTrackingForGeneration(
        request.id,
        cancellationGeneration,
      )
      return
    }
    val attemptCount = retryAttempts[request.id] ?: 0
    val contractFailure = error is ExactRangeResponseException
    val nonRetryable =
      contractFailure || isChallengeResponse(response) ||
        isClientErrorResponse(response)
    if (!nonRetryable && attemptCount < maxRetryAttempts && originalRequests.containsKey(request.id)) {
      retryAttempts[request.id] = attemptCount + 1
      // Unregistered before scheduling, so during the wait action and cancelByDownloadUid find the
      // request only through pendingRetryDownloadUids.
      exactRangeTasks.remove(request.id, task)
      pendingRetryDownloadUids[request.id] = request.downloadUid
      // Attempt counts 0, 1 and 2 give 1000, 2000 and 4000 ms.
      val delay = baseRetryDelay * (1 shl attemptCount)
      // Posted to the main looper. The check inside skips the retry if the pending entry was
      // removed or reassigned during the delay.
      Handler(Looper.getMainLooper()).postDelayed(
        {
          if (pendingRetryDownloadUids[request.id] == request.downloadUid) {
            retryDownload(
              request.id,
              request.downloadUid,
              cancellationGeneration,
            )
          }
        },
        delay,
      )
      return
    }
    // A built inspection, so byte-range error payloads carry the same flags as task errors;
    // invalidPayload marks contract failures.
    val inspection = FileInspection(
      status = FileInspectionStatus.INVALID,
      looksLikeHtml = false,
      challengeMarkup = false,
      failureReason = error.message ?: "Byte-range transfer failed",
      invalidPayload = contractFailure,
    )
    // endCause is INVALID_RESPONSE for contract failures and ERROR for everything else.
    val payload = mutableMapOf<String, Any?>(
      "downloadUid" to request.downloadUid,
      "id" to request.id,
      "filePath" to request.filePath,
      "url" to request.url,
      "realCause" to (error.message ?: "Byte-range transfer failed"),
      "endCause" to if (contractFailure) "INVALID_RESPONSE" else "ERROR",
    )
    putAttempt(payload, request.attempt)
    putResponseDetails(
      payload,
      response,
      inspection,
    )
    // Tracking is cleared in finally, even if publishing the event throws.
    try {
      emitEvent("download-error", request.id, payload)
    } finally {
      clearRetryTrackingForGeneration(
        request.id,
        cancellationGeneration,
      )
    }
  }

  /**
   * Header names are looked up on the connection, and any absent header becomes "".
   */
  private fun responseMetadata(
    response: DownloadConnection.Connected,
  ): ResponseMetadata = ResponseMetadata(
    statusCode = response.responseCode,
    server = response.getResponseHeaderField("server") ?: "",
    cfMitigated =
      response.getResponseHeaderField("cf-mitigated") ?: "",
    contentType =
      response.getResponseHeaderField("content-type") ?: "",
    retryAfter =
      response.getResponseHeaderField("retry-after") ?: "",
    contentRange =
      response.getResponseHeaderField("content-range") ?: "",
    contentLength =
      response.getResponseHeaderField("content-length") ?: "",
  )
  
  /**
   * Validate URL format
   */
  private fun isValidUrl(url: String): Boolean {
    // Accepts only what OkHttp can parse as an http or https URL; blank strings are refused before
    // parsing.
    return try {
      if (url.isBlank()) return false
      // Try to parse the URL using OkHttp's parser
      url.toHttpUrlOrNull() != null
    } catch (e: Exception) {
      false
    }
  }
  
  /**
   * Validate header key-value pair
   */
  private fun isValidHeaderValue(key: String, value: String): Boolean {
    // Keys must be non-empty and consist only of visible ASCII codes 33..126, so a key with a
    // space or a non-ASCII letter is refused. Values may be empty and may contain spaces and tabs,
    // but no other control or non-ASCII characters; a value with a line break or 'é' is refused.
    return try {
      // Header keys must not be empty and should contain only token characters
      if (key.isEmpty()) return false
      
      // Check for invalid characters in key (simplified validation)
      // Manually validate visible ASCII characters (33-126) without regex
      if (!key.all { char -> char.code in 33..126 }) return false
      
      // Header values should not contain CTL characters except HTAB
      // Manually validate without regex
      value.all { char -> 
        char == '\t' || (char.code in 32..126)
      }
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Case-insensitive match on the first key found. Multiple values are joined, so [a, b] gives "a,
   * b", and a missing header gives "".
   */
  private fun responseHeader(
    headers: Map<String, List<String>>,
    name: String,
  ): String = headers.entries
    .firstOrNull { it.key.equals(name, ignoreCase = true) }
    ?.value
    ?.joinToString(", ")
    ?: ""

  /**
   * A response counts as a challenge when cf-mitigated mentions challenge, or when the status is
   * 403 or 503 and the server header contains the name checked below. A null response never
   * counts.
   */
  private fun isChallengeResponse(
    response: ResponseMetadata?,
  ): Boolean {
    if (response == null) return false
    if (response.cfMitigated.contains(
        "challenge",
        ignoreCase = true,
      )
    ) return true
    return (
      response.statusCode == 403 ||
        response.statusCode == 503
      ) &&
      response.server.contains(
        "cloudflare",
        ignoreCase = true,
      )
  }

  /**
   * Any status from 400 to 499, such as 404 or 429, blocks retries; a null response never does.
   */
  private fun isClientErrorResponse(
    response: ResponseMetadata?,
  ): Boolean = response != null &&
    response.statusCode in 400..499

  /**
   * Reads up to MediaPayloadInspector.HEAD_BYTES from the start of the file and lets the inspector
   * judge them. With retryRead, a missing, wrong-length, empty or unreadable file is tried again
   * on the completionInspectionDelays schedule, and the last reason is returned as UNREADABLE;
   * without it there is a single try. The first verdict, accept or reject, returns at once.
   */
  private fun inspectDownloadedFile(
    file: File?,
    expectedLength: Long = 0L,
    retryRead: Boolean = false,
    responseContentType: String = "",
    mediaPayloadMode: MediaPayloadInspector.Mode =
      MediaPayloadInspector.Mode.PLAIN,
  ): FileInspection {
    val delays = if (retryRead) {
      completionInspectionDelays
    } else {
      longArrayOf(0)
    }
    var failureReason = "Downloaded file is unavailable"
    var elapsed = 0L
    for (delay in delays) {
      // Delays are offsets from the start, so the actual sleeps are the gaps between them: 0, 50,
      // 100 and 150 ms.
      val remaining = (delay - elapsed).coerceAtLeast(0)
      if (remaining > 0) {
        try {
          Thread.sleep(remaining)
        } catch (_: InterruptedException) {
          // The interrupt flag is restored before giving up, so the calling thread still sees the
          // interrupt.
          Thread.currentThread().interrupt()
          return FileInspection(
            status = FileInspectionStatus.UNREADABLE,
            looksLikeHtml = false,
            challengeMarkup = false,
            failureReason = "Downloaded file inspection was interrupted",
          )
        }
      }
      elapsed = delay
      try {
        if (file == null || !file.exists() || !file.isFile) {
          failureReason = "Downloaded file does not exist"
          continue
        }
        // A length mismatch is retried like a missing file rather than judged invalid; the error
        // paths pass the default of 0.
        val lengthFailure = MediaPayloadInspector.validateExpectedLength(
          file.length(),
          expectedLength,
        )
        if (lengthFailure != null) {
          failureReason = lengthFailure
          continue
        }
        val inspectionCapacity = MediaPayloadInspector.HEAD_BYTES
        val inspectionBytes = ByteArray(inspectionCapacity)
        var inspectionCount = 0
        // Loops because one read may return fewer bytes than requested; it stops at capacity or
        // end of file.
        file.inputStream().use { input ->
          while (inspectionCount < inspectionCapacity) {
            val read = input.read(
              inspectionBytes,
              inspectionCount,
              inspectionCapacity - inspectionCount,
            )
            if (read <= 0) break
            inspectionCount += read
          }
        }
        // An empty file is retried, not judged.
        if (inspectionCount == 0) {
          failureReason = "Downloaded file could not be read"
          continue
        }
        // Only the bytes actually read are passed, so a file shorter than HEAD_BYTES is inspected
        // as it is.
        val result =
          MediaPayloadInspector.inspect(
            bytes = inspectionBytes.copyOf(inspectionCount),
            contentType = responseContentType,
            mode = mediaPayloadMode,
          )
        return FileInspection(
          status = if (result.accepted) {
            FileInspectionStatus.MEDIA
          } else {
            FileInspectionStatus.INVALID
          },
          looksLikeHtml = result.looksLikeHtml,
          challengeMarkup = result.challengeMarkup,
          failureReason = result.failureReason,
          recognizedMedia =
            result.classification ==
              MediaPayloadInspector.Classification.RECOGNIZED_MEDIA,
          invalidPayload = !result.accepted,
        )
      } catch (e: Exception) {
        // Retry through the bounded schedule; the last failure is reported.
        failureReason = e.message ?: "Downloaded file could not be inspected"
      }
    }
    return FileInspection(
      status = FileInspectionStatus.UNREADABLE,
      looksLikeHtml = false,
      challengeMarkup = false,
      failureReason = failureReason,
    )
  }

  /**
   * Response fields are added only when a response was recorded; the four inspection flags are
   * always added.
   */
  private fun putResponseDetails(
    payload: MutableMap<String, Any?>,
    response: ResponseMetadata?,
    inspection: FileInspection,
  ) {
    response?.let {
      payload["statusCode"] = it.statusCode
      payload["server"] = it.server
      payload["cfMitigated"] = it.cfMitigated
      payload["contentType"] = it.contentType
      payload["retryAfter"] = it.retryAfter
      payload["contentRange"] = it.contentRange
      payload["contentLength"] = it.contentLength
    }
    payload["looksLikeHtml"] = inspection.looksLikeHtml
    payload["challengeMarkup"] = inspection.challengeMarkup
    payload["recognizedMedia"] = inspection.recognizedMedia
    payload["invalidPayload"] = inspection.invalidPayload
  }

  /**
   * Null once the request's tracking is gone, and putAttempt then leaves the key out.
   */
  private fun requestAttempt(taskId: Int): Double? =
    originalRequests[taskId]?.attempt

  /**
   * A request that is no longer tracked, or a mode string that parseMode rejects, falls back to
   * PLAIN.
   */
  private fun requestMediaPayloadMode(
    taskId: Int,
  ): MediaPayloadInspector.Mode {
    val raw = originalRequests[taskId]?.mediaPayloadMode
      ?: return MediaPayloadInspector.Mode.PLAIN
    return try {
      MediaPayloadInspector.parseMode(raw)
    } catch (_: Exception) {
      MediaPayloadInspector.Mode.PLAIN
    }
  }

  private fun putAttempt(
    payload: MutableMap<String, Any?>,
    attempt: Double?,
  ) {
    if (attempt != null) payload["attempt"] = attempt
  }

  /**
   * A null generation, meaning the request is no longer tracked, is never current. Otherwise the
   * run is current only while the download's counter still equals the captured value: captured 0
   * against a stored 1 is stale.
   */
  private fun isCancellationGenerationCurrent(
    downloadUid: Int,
    generation: Long?,
  ): Boolean {
    if (generation == null) return false
    return (downloadCancellationGenerations[downloadUid] ?: 0L) == generation
  }

  /**
   * Drops every map entry for the id, but only while the request still records this generation. A
   * run from an older generation, or one whose tracking is already gone, leaves the maps alone;
   * the restart marker is removed only if it holds this same generation.
   */
  private fun clearRetryTrackingForGeneration(
    requestId: Int,
    cancellationGeneration: Long,
  ) {
    synchronized(retryLifecycleLock) {
      if (requestCancellationGenerations[requestId] != cancellationGeneration) {
        return
      }
      taskStore.remove(requestId)
      exactRangeTasks.remove(requestId)
      lastProgressUpdate.remove(requestId)
      retryAttempts.remove(requestId)
      resumeRestartGenerations.remove(requestId, cancellationGeneration)
      pendingRetryDownloadUids.remove(requestId)
      originalRequests.remove(requestId)
      requestCancellationGenerations.remove(requestId)
      responseMetadata.remove(requestId)
    }
  }

  /**
   * Marks failures of the byte-range contract or payload; handleExactRangeFailure never retries
   * these and reports them as INVALID_RESPONSE.
   */
  private class ExactRangeResponseException(
    message: String,
  ) : IOException(message)

  /**
   * A per-attempt handle shared by the worker and any cancelling thread. Both fields are volatile,
   * so the worker sees a cancel at its next check.
   */
  private class ExactRangeTask(
    val request: DownloadTransferRequest,
  ) {
    @Volatile var cancelled: Boolean = false
    @Volatile var connection: DownloadConnection? = null

    /**
     * The flag is set before the release. If the release makes the worker's I/O fail, the worker
     * therefore sees cancelled and ends quietly in handleExactRangeFailure.
     */
    fun cancel() {
      cancelled = true
      runCatching {
        connection?.release()
      }
    }
  }

  /**
   * Builds a new listener bound to one request id. infoReady records the length and emits
   * metadata; the connect callbacks record response headers; progress emits throttled percentages.
   * taskEnd routes by end cause to async completion checks, a restart from byte zero, a backoff
   * retry, silent cleanup or an error event. totalLength belongs to this listener, so each retry
   * starts at 0 until its own infoReady.
   */
  private fun getListener(taskId: Int): DownloadListener4WithSpeed {
    return object : DownloadListener4WithSpeed() {
      private var totalLength: Long = 0
      
      override fun taskStart(task: DownloadTask) {}

      /**
       * fromBreakpoint is not used, so fresh and resumed downloads report the total the same way.
       */
      override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
        totalLength = info.totalLength
        val payload = mutableMapOf<String, Any?>(
          "downloadUid" to (task.tag as Int),
          "totalBytes" to totalLength.toDouble(),
        )
        putAttempt(payload, requestAttempt(taskId))
        emitEvent("download-metadata", taskId, payload)
      }

      /**
       * Trial and per-block connections write the same entry, so the latest response wins.
       */
      override fun connectTrialEnd(
        task: DownloadTask,
        responseCode: Int,
        responseHeaders: Map<String, List<String>>,
      ) {
        recordResponse(
          task,
          responseCode,
          responseHeaders,
        )
      }

      override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaders: Map<String, List<String>>) {
        recordResponse(
          task,
          responseCode,
          responseHeaders,
        )
      }

      private fun recordResponse(
        task: DownloadTask,
        responseCode: Int,
        responseHeaderFields: Map<String, List<String>>,
      ) {
        // Callbacks from a task that is no longer registered under this id, such as an earlier
        // attempt replaced by a retry, are ignored.
        if (taskStore[taskId] !== task) return
        responseMetadata[taskId] = ResponseMetadata(
          statusCode = responseCode,
          server = responseHeader(
            responseHeaderFields,
            "server",
          ),
          cfMitigated = responseHeader(
            responseHeaderFields,
            "cf-mitigated",
          ),
          contentType = responseHeader(
            responseHeaderFields,
            "content-type",
          ),
          retryAfter = responseHeader(
            responseHeaderFields,
            "retry-after",
          ),
          contentRange = responseHeader(
            responseHeaderFields,
            "content-range",
          ),
          contentLength = responseHeader(
            responseHeaderFields,
            "content-length",
          ),
        )
      }
      override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaders: Map<String, List<String>>) {}

      override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        // Everything the completion job needs is read now, before the maps are cleared below.
        val response = responseMetadata[taskId]
        val attemptForTask = requestAttempt(taskId)
        val mediaMode = requestMediaPayloadMode(taskId)
        val downloadUid = task.tag as Int
        // Null means the request's tracking is already gone, which the check below treats as
        // stale.
        val cancellationGeneration =
          requestCancellationGenerations[taskId]
        // A task that finishes after its download was cancelled drops its per-task state silently,
        // its request too while it still owns the generation, and no error or completion event is
        // emitted.
        if (!isCancellationGenerationCurrent(
            downloadUid,
            cancellationGeneration,
          )
        ) {
          // With a known generation, request-level entries are cleared only if the request still
          // owns it; the task-level entries below are removed in any case.
          if (cancellationGeneration != null) {
            resumeRestartGenerations.remove(
              taskId,
              cancellationGeneration,
            )
            clearRetryTrackingForGeneration(taskId, cancellationGeneration)
          }
          taskStore.remove(taskId)
          lastProgressUpdate.remove(taskId)
          retryAttempts.remove(taskId)
          pendingRetryDownloadUids.remove(taskId)
          responseMetadata.remove(taskId)
          return
        }
        // Cannot fail, because a null generation returned above.
        requireNotNull(cancellationGeneration)
        
        if (cause === EndCause.COMPLETED) {
          val filePath = task.file?.absolutePath
          val url = task.url
          val originalRequest = originalRequests[taskId]
          val requestedRange = originalRequest?.byteRange
          // A tracked byte range gives the expected size; otherwise the length from infoReady is
          // used.
          val expectedBytes = requestedRange?.length ?: totalLength
          // Clean up task tracking; the request and its generation stay until validation completes.
          taskStore.remove(taskId)
          lastProgressUpdate.remove(taskId)
          retryAttempts.remove(taskId) // Reset retry counter on success
          pendingRetryDownloadUids.remove(taskId)
          responseMetadata.remove(taskId)
          
          // Validate file asynchronously to avoid blocking callback thread
          val downloadedFile = task.file
          // Runs on completionExecutor. Whatever happens, finally clears tracking for the captured
          // generation.
          val completionRunnable = Runnable {
            try {
              // The range contract check comes first; if it reports a message, the file is never
              // read.
              val rangeContractError =
                validateByteRangeResponse(
                  requestedRange,
                  response,
                )
              val inspection = if (rangeContractError == null) {
                inspectDownloadedFile(
                  downloadedFile,
                  expectedBytes,
                  retryRead = true,
                  responseContentType =
                    response?.contentType ?: "",
                  mediaPayloadMode = mediaMode,
                )
              } else {
                FileInspection(
                  status = FileInspectionStatus.INVALID,
                  looksLikeHtml = false,
                  challengeMarkup = false,
                  failureReason = rangeContractError,
                  recognizedMedia = false,
                  invalidPayload = true,
                )
              }
              val payload = mutableMapOf<String, Any?>(
                "downloadUid" to downloadUid,
                "id" to taskId,
                "filePath" to filePath,
                "url" to url,
              )
              putAttempt(payload, attemptForTask)
              putResponseDetails(
                payload,
                response,
                inspection,
              )
              // UNREADABLE becomes INSPECTION_FAILED and INVALID becomes INVALID_RESPONSE; only
              // MEDIA is reported as completed.
              if (inspection.status != FileInspectionStatus.MEDIA) {
                payload["realCause"] = inspection.failureReason
                payload["endCause"] =
                  if (inspection.status ==
                    FileInspectionStatus.UNREADABLE
                  ) {
                    "INSPECTION_FAILED"
                  } else {
                    "INVALID_RESPONSE"
                  }
                emitEvent("download-error", taskId, payload)
              } else {
                // Payload was inspected as media; report completion.
                emitEvent("download-completed", taskId, payload)
              }
            } finally {
              clearRetryTrackingForGeneration(
                taskId,
                cancellationGeneration,
              )
            }
          }
          try {
            // If the pool rejects the job, tracking is dropped and no event is emitted.
            completionExecutor.execute(completionRunnable)
          } catch (_: RejectedExecutionException) {
            clearRetryTrackingForGeneration(
              taskId,
              cancellationGeneration,
            )
          }
        } else if (cause === EndCause.ERROR || cause === EndCause.SAME_TASK_BUSY) {
          val originalRequest = originalRequests[taskId]
          if (originalRequest != null) {
            // Bytes already committed according to the breakpoint info, or 0 when there is no
            // info.
            val committedBytes = task.info?.totalOffset ?: 0L
            val alreadyRestarted =
              resumeRestartGenerations[taskId] == cancellationGeneration
            // The policy decides from whether the request has a byte range, the response code of a
            // server cancel, the committed offset, and whether this generation already restarted.
            if (DownloadResumePolicy.restartFromBeginning(
                exactRange = originalRequest.byteRange != null,
                responseCode = (realCause as? ServerCanceledException)?.responseCode,
                offset = committedBytes,
                alreadyRestarted = alreadyRestarted,
              )
            ) {
              // Checked again under the lock, because a cancellation may have arrived since the
              // check at the top; either mismatch returns without any event.
              synchronized(retryLifecycleLock) {
                if (!isCancellationGenerationCurrent(
                    downloadUid,
                    cancellationGeneration,
                  )
                ) {
                  return
                }
                if (
                  requestCancellationGenerations[taskId] !=
                    cancellationGeneration
                ) {
                  return
                }
                // The restart is marked as used for this generation before it is posted.
                resumeRestartGenerations[taskId] =
                  cancellationGeneration
                taskStore.remove(taskId)
                lastProgressUpdate.remove(taskId)
                responseMetadata.remove(taskId)
                pendingRetryDownloadUids[taskId] = downloadUid
              }
              // Runs after 250 ms with restartFromBeginning, which deletes the partial file and
              // OkDownload's breakpoint before enqueueing. It does not touch retryAttempts.
              Handler(Looper.getMainLooper()).postDelayed({
                retryDownload(
                  taskId,
                  downloadUid,
                  cancellationGeneration,
                  restartFromBeginning = true,
                )
              }, 250)
              return
            }
          }
          // Check if this is a challenge page or other retryable failure
          val inspection = inspectDownloadedFile(
            task.file,
            mediaPayloadMode = mediaMode,
            responseContentType =
              response?.contentType ?: "",
          )
          // The inspection just above makes a single read with no length check, so it only
          // classifies what the file currently holds; that verdict then helps decide whether to
          // retry.
          val currentRetryCount = retryAttempts[taskId] ?: 0
          val nonRetryable =
            isChallengeResponse(response) ||
              isClientErrorResponse(response)

          // A retry needs all of these: no challenge or 4xx response, a file not rejected as
          // INVALID (missing or unreadable still allows one), no challenge markup, attempts left,
          // and the request still tracked.
          if (
            !nonRetryable &&
            inspection.status != FileInspectionStatus.INVALID &&
            !inspection.challengeMarkup &&
            currentRetryCount < maxRetryAttempts &&
            originalRequests.containsKey(taskId)
          ) {
            retryAttempts[taskId] = currentRetryCount + 1
            taskStore.remove(taskId)
            lastProgressUpdate.remove(taskId)
            responseMetadata.remove(taskId)
            pendingRetryDownloadUids[taskId] = downloadUid
            
            // Calculate retry delay with exponential backoff
            val delay = baseRetryDelay * (1 shl currentRetryCount) // 2^retryCount * baseDelay

            // The posted retry reads the current pending uid and request generation when it runs.
            // retryDownload then also checks that the download was not cancelled since.
            Handler(Looper.getMainLooper()).postDelayed(
              {
                val latestDownloadUid =
                  pendingRetryDownloadUids[taskId]
                val latestGeneration =
                  requestCancellationGenerations[taskId]
                if (
                  latestDownloadUid != null &&
                    latestGeneration != null
                ) {
                  retryDownload(
                    taskId,
                    latestDownloadUid,
                    latestGeneration,
                  )
                }
              },
              delay,
            )
          } else {
            // Not retryable, retries exhausted or no original request data available
            taskStore.remove(taskId)
            lastProgressUpdate.remove(taskId)
            retryAttempts.remove(taskId)
            pendingRetryDownloadUids.remove(taskId)
            responseMetadata.remove(taskId)
            
            // Prepare error payload with detailed response information
            val payload = mutableMapOf<String, Any?>(
              "downloadUid" to (task.tag as Int),
              "filePath" to (task.file?.absolutePath ?: ""),
              "url" to task.url
            )
            
            // Add retry information if applicable
            if (currentRetryCount > 0) {
              // These two keys appear only when at least one retry already ran; after three
              // retries, the failing run reports retryAttempts 3.
              payload["retryAttempts"] = currentRetryCount
              payload["errorReason"] = "Max retry attempts ($maxRetryAttempts) exceeded"
            }
            
            // Falls back to the end cause name when there is no exception message.
            payload["realCause"] = realCause?.message ?: cause.name
            payload["endCause"] = cause.name // Add the actual end cause
            putAttempt(payload, attemptForTask)
            
            // Add response details for better debugging
            putResponseDetails(
              payload,
              response,
              inspection,
            )
            
            // Tracking is cleared in finally, even if publishing throws.
            try {
              emitEvent("download-error", taskId, payload)
            } finally {
              clearRetryTrackingForGeneration(
                taskId,
                cancellationGeneration,
              )
            }
          }
        } else if (cause === EndCause.CANCELED) {
          // Paused or cancelled: drop all tracking for this request.
          taskStore.remove(taskId)
          // No event and no generation check: the request is removed outright, and any posted
          // retry for the id then finds no pending entry and does nothing.
          lastProgressUpdate.remove(taskId)
          retryAttempts.remove(taskId)
          resumeRestartGenerations.remove(
            taskId,
            cancellationGeneration,
          )
          pendingRetryDownloadUids.remove(taskId)
          originalRequests.remove(taskId)
          requestCancellationGenerations.remove(taskId)
          responseMetadata.remove(taskId)
        } else {
          // Handle other end causes with detailed information
          val inspection = inspectDownloadedFile(
            task.file,
            mediaPayloadMode = mediaMode,
            responseContentType =
              response?.contentType ?: "",
          )
          // Any other end cause is reported once as an error named after the cause, with no retry.
          taskStore.remove(taskId)
          lastProgressUpdate.remove(taskId)
          retryAttempts.remove(taskId)
          pendingRetryDownloadUids.remove(taskId)
          responseMetadata.remove(taskId)
          
          val payload = mutableMapOf<String, Any?>(
            "downloadUid" to (task.tag as Int),
            "filePath" to (task.file?.absolutePath ?: ""),
            "url" to task.url,
            "realCause" to (realCause?.message ?: cause.name),
            "endCause" to cause.name
          )
          putAttempt(payload, attemptForTask)
          
          putResponseDetails(
            payload,
            response,
            inspection,
          )
          try {
            emitEvent("download-error", taskId, payload)
          } finally {
            clearRetryTrackingForGeneration(
              taskId,
              cancellationGeneration,
            )
          }
        }
      }

      override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {}

      /**
       * Skips until infoReady has set a length and some bytes have arrived, which also keeps the
       * division below away from zero.
       */
      override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        // Throttle progress updates based on time interval
        if (totalLength == 0L || currentOffset == 0L) return
        
        val currentTime = System.currentTimeMillis()
        // The percentage is computed on Long values before truncation, so 512 of 2048 bytes gives
        // 25. Reaching 100 bypasses the throttle, so the last update is not lost.
        val lastUpdate = lastProgressUpdate[taskId] ?: 0L
        
        // Calculate progress percentage
        val progress = ((100 * currentOffset) / totalLength).toInt()
        
        // Update if enough time has passed or if completed
        val shouldUpdate = (currentTime - lastUpdate >= progressUpdateInterval) || 
                          (progress >= 100)
        
        if (shouldUpdate) {
          lastProgressUpdate[taskId] = currentTime
          
          val speed = taskSpeed.bytesPerSecondAndFlush
          val payload = mutableMapOf<String, Any?>(
            "downloadUid" to (task.tag as Int),
            "id" to taskId,
            "progress" to progress,
            "downloadSpeed" to speed,
            // receivedBytes is the current task offset
            "receivedBytes" to currentOffset.toDouble()
          )
          putAttempt(payload, requestAttempt(taskId))
          emitEvent("download-progress", taskId, payload)
        }
      }

      override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {}
    }
  }

  /**
   * Converts the recorded headers for DownloadByteRangePolicy. A missing response is passed as
   * null for the policy to judge.
   */
  private fun validateByteRangeResponse(
    requested: DownloadTransferByteRange?,
    response: ResponseMetadata?,
  ): String? = DownloadByteRangePolicy.validate(
    requested,
    response?.let {
      DownloadByteRangeResponse(
        statusCode = it.statusCode,
        contentRange = it.contentRange,
        contentLength = it.contentLength,
      )
    },
  )

  /**
   * Apply a pause or cancel action to a request; both stop the task.
   * Without an active task, a pending retry of the request is dropped.
   */
  fun action(action: String, id: Int) {
    // DownloadTask is cancel-only; pause maps to cancel.
    val task = taskStore[id]
    val exactTask = exactRangeTasks[id]
    // Both pause and cancel cancel the OkDownload task, and the listener then sees CANCELED and
    // clears the request. Unknown action strings do nothing here.
    if (task != null) {
      when (action) {
        "pause" -> task.cancel()
        "cancel" -> task.cancel()
      }
    } else if (exactTask != null) {
      when (action) {
        "pause", "cancel" -> exactTask.cancel()
      }
    } else if (pendingRetryDownloadUids.remove(id) != null) {
      // With no active task, removing the pending entry is what stops the posted retry; any action
      // string does this, not only pause or cancel.
      lastProgressUpdate.remove(id)
      retryAttempts.remove(id)
      originalRequests.remove(id)
      requestCancellationGenerations.remove(id)
      responseMetadata.remove(id)
    }
  }

  /**
   * Stops every request of one download and reports through onStopped whether its files went
   * quiet. Bumping the generation first makes all earlier runs stale, so late callbacks, workers
   * and posted retries end without events. Active tasks are cancelled, pending retries dropped and
   * paths collected. A background watch then cancels stragglers and waits until nothing is active
   * and every file is unchanged for writerQuietPeriodMs, giving true, or false on timeout,
   * interrupt or rejection.
   */
  override fun cancelByDownloadUid(
    downloadUid: Int,
    onStopped: (Boolean) -> Unit,
  ) {
      // Under the lock, so the bump cannot interleave with registration or a retry enqueue that is
      // reading the generation.
      synchronized(retryLifecycleLock) {
        val current = downloadCancellationGenerations[downloadUid] ?: 0L
        downloadCancellationGenerations[downloadUid] = current + 1
      }

      // Ids are snapshotted once here; tasks added later are caught by the watch loop.
      val allRequestIds = taskStore.keys.toList()
      val monitoredPaths = linkedSetOf<String>()
      for (requestId in allRequestIds) {
        val task = taskStore[requestId] ?: continue
        if (task.tag == downloadUid) {
          // User-initiated cancellation supersedes any pending one-shot range restart.
          resumeRestartGenerations.remove(requestId)
          task.file?.absolutePath?.let { monitoredPaths.add(it) }
        }
      }
      // Range workers are cancelled and unregistered right away; each worker then ends quietly
      // through the cancelled flag.
      for ((requestId, task) in exactRangeTasks) {
        if (task.request.downloadUid == downloadUid) {
          monitoredPaths.add(task.request.filePath)
          task.cancel()
          exactRangeTasks.remove(requestId, task)
        }
      }
      for (
        (requestId, pendingDownloadUid) in pendingRetryDownloadUids
      ) {
        if (pendingDownloadUid == downloadUid) {
          originalRequests[requestId]?.let {
            monitoredPaths.add(it.filePath)
          }
        }
      }
      // Adds the path of every still-tracked request of this download.
      for (request in originalRequests.values) {
        if (request.downloadUid == downloadUid) {
          monitoredPaths.add(request.filePath)
        }
      }
      for (requestId in allRequestIds) {
        try {
          val task = taskStore[requestId]
          if (
            task?.tag == downloadUid
          ) {
            // The tag check runs again on the current entry, because the map may have changed
            // since the snapshot.
            task.cancel()
          }
        } catch (_: Exception) {
          // Task may have finished between snapshot and cancel.
        }
      }
      for ((
        requestId,
        pendingDownloadUid,
      ) in pendingRetryDownloadUids) {
        if (
          pendingDownloadUid == downloadUid
        ) {
          // Removing the pending entry makes the posted retry a no-op, and the request's other
          // entries go with it.
          pendingRetryDownloadUids.remove(requestId)
          lastProgressUpdate.remove(requestId)
          retryAttempts.remove(requestId)
          originalRequests.remove(requestId)
          requestCancellationGenerations.remove(requestId)
          responseMetadata.remove(requestId)
        }
      }
      try {
        cancellationExecutor.execute {
          val deadline =
            System.currentTimeMillis() + cancellationTimeoutMs
          // Zero means no quiet period is being timed yet.
          var agreementStartedAt = 0L
          var previous: Map<String, Pair<Long, Long>>? = null
          var clean = false
          while (System.currentTimeMillis() < deadline) {
            // Each round cancels any task of this download that appeared since the snapshot and
            // adds its file to the watch.
            for (
              taskEntry in taskStore.entries.filter {
                it.value.tag == downloadUid
              }
            ) {
              taskEntry.value.file?.absolutePath?.let {
                monitoredPaths.add(it)
              }
              try {
                taskEntry.value.cancel()
              } catch (_: Exception) {
              }
            }
            // Pending retries that appeared since are dropped the same way as above, and their
            // paths added.
            for (
              pendingEntry in pendingRetryDownloadUids.entries.filter {
                it.value == downloadUid
              }
            ) {
              val requestId = pendingEntry.key
              originalRequests[requestId]?.let {
                monitoredPaths.add(it.filePath)
              }
              pendingRetryDownloadUids.remove(requestId)
              lastProgressUpdate.remove(requestId)
              retryAttempts.remove(requestId)
              originalRequests.remove(requestId)
              requestCancellationGenerations.remove(requestId)
              responseMetadata.remove(requestId)
            }
            val hasActiveTask =
              taskStore.values.any {
                it.tag == downloadUid
              }
            val hasActiveRange =
              exactRangeTasks.values.any {
                it.request.downloadUid == downloadUid
              }
            val hasPendingRetry =
              pendingRetryDownloadUids.values.any { it == downloadUid }
            // Any remaining activity resets the quiet timer and forgets the previous snapshot.
            if (
              hasActiveTask || hasActiveRange || hasPendingRetry
            ) {
              agreementStartedAt = 0L
              previous = null
            } else {
              // A missing file is recorded as -1 for both values, so a file appearing or
              // disappearing counts as a change.
              val stateSnapshot = monitoredPaths.associateWith {
                val file = File(it)
                if (file.exists()) {
                  file.length() to
                    file.lastModified()
                } else {
                  -1L to -1L
                }
              }
              val timestamp = System.currentTimeMillis()
              // The first quiet snapshot at time t only starts the timer; matching snapshots at
              // t+50 through t+300 then end the wait, so six unchanged polls in a row give a clean
              // result.
              if (stateSnapshot == previous) {
                if (agreementStartedAt == 0L) {
                  agreementStartedAt = timestamp
                }
                if (
                  timestamp - agreementStartedAt >=
                    writerQuietPeriodMs
                ) {
                  clean = true
                  break
                }
              } else {
                previous = stateSnapshot
                agreementStartedAt = timestamp
              }
            }
            try {
              Thread.sleep(cancellationPollMs)
            } catch (_: InterruptedException) {
              Thread.currentThread().interrupt()
              break
            }
          }
          // Called on the cancellation thread, not the caller's thread.
          onStopped(clean)
        }
      } catch (_: RejectedExecutionException) {
        // A rejected watch reports false at once, on the calling thread.
        onStopped(false)
      }
  }

  /**
   * Sets one process-wide limit from the latest request. NaN, infinite, zero or negative values
   * become 0, and fractions are truncated, so 1500.9 gives 1500.
   */
  private fun applySpeedLimitFrom(request: DownloadTransferRequest) {
    val limit = request.speedLimitBytesPerSec
    val bps = when {
      !limit.isFinite() || limit <= 0.0 -> 0L
      else -> limit.toLong()
    }
    DownloadRateLimiter.setLimit(bps)
  }
  
  /**
   * Retry a failed download with original request parameters
   */
  private fun retryDownload(
    taskId: Int,
    expectedDownloadUid: Int,
    expectedGeneration: Long,
    restartFromBeginning: Boolean = false,
  ) {
    // Returns quietly when tracking for the id is already gone.
    val originalRequest = originalRequests[taskId] ?: return
    val url: String
    val filePath: String
    val downloadUid: Int

    // From here on, any exception, including an invalid URL or a failed file reset, goes to the
    // catch below.
    try {
      url = originalRequest.url
      filePath = originalRequest.filePath
      downloadUid = originalRequest.downloadUid

      // Ensure speed limit is applied for retry path as well
      applySpeedLimitFrom(originalRequest)
      
      // Drop the retry if the request no longer belongs to the expected download
      if (downloadUid != expectedDownloadUid) {
        // A request that now belongs to another download is dropped, but only for the expected
        // generation.
        clearRetryTrackingForGeneration(
          taskId,
          expectedGeneration,
        )
        return
      }

      // Byte-range retries get a new worker instead of an OkDownload task.
      if (originalRequest.byteRange != null) {
        retryExactRange(
          originalRequest,
          expectedGeneration,
        )
        return
      }
      
      // Validate URL format before retry using OkHttp's URL parser
      if (!isValidUrl(url)) {
        throw IllegalArgumentException("Invalid URL format: $url")
      }
      
      // Recreate the download task
      val file = File(filePath)
      val taskBuilder = DownloadTask.Builder(url, file)
        .setConnectionCount(originalRequest.connectionCount)
        .setMinIntervalMillisCallbackProcess(3000)
      
      // Add headers if provided, with validation (same as makeRequest)
      for ((key, value) in originalRequest.headers) {
        // The reserved route header is only taken from networkRouteId below.
        if (key.equals(INTERNAL_NETWORK_ROUTE_HEADER, ignoreCase = true))
          continue
        // Validate header key-value pairs
        if (isValidHeaderValue(key, value)) {
          taskBuilder.addHeader(key, value)
        } else {
          // Log invalid header but don't fail the retry
          println("Warning: Invalid header value for key '$key' during retry")
        }
      }
      originalRequest.networkRouteId?.takeIf { it.isNotBlank() }?.let {
        taskBuilder.addHeader(INTERNAL_NETWORK_ROUTE_HEADER, it)
      }
      
      val task = taskBuilder.build()
      task.tag = downloadUid

      // Checked again under the lock: the pending entry must still name this download, the request
      // must still own the generation, and the download must not have been cancelled since.
      // Otherwise the task built above is discarded and tracking is cleared.
      val enqueued = synchronized(retryLifecycleLock) {
        if (
          pendingRetryDownloadUids[taskId] == expectedDownloadUid &&
          requestCancellationGenerations[taskId] ==
            expectedGeneration &&
          originalRequests.containsKey(taskId) &&
          isCancellationGenerationCurrent(
            downloadUid,
            expectedGeneration,
          )
        ) {
          // A restart deletes the partial file and OkDownload's saved breakpoint for the new
          // task's id, so the next run starts at byte 0; it is only permitted for requests without
          // a byte range.
          if (restartFromBeginning) {
            check(originalRequest.byteRange == null)
            if (file.exists() && !file.delete()) throw IOException(
              "Could not reset partial download",
            )
            OkDownload.with().breakpointStore().remove(task.id)
          }
          // Old response headers are dropped, so this attempt's error payload shows only its own
          // response.
          responseMetadata.remove(taskId)
          taskStore[taskId] = task
          // Removed only if it still names this uid.
          pendingRetryDownloadUids.remove(
            taskId,
            expectedDownloadUid,
          )
          try {
            task.enqueue(getListener(taskId))
            true
          } catch (error: Exception) {
            taskStore.remove(taskId, task)
            throw error
          }
        } else {
          false
        }
      }
      if (!enqueued) {
        clearRetryTrackingForGeneration(
          taskId,
          expectedGeneration,
        )
        return
      }
      
      println("Retrying download $taskId (attempt ${retryAttempts[taskId] ?: 0})")
      
    } catch (e: Exception) {
      println("Failed to retry download $taskId: ${e.message}")
      // Under the lock, decides whether the failure is still worth reporting: only when the
      // request owns the generation and the download was not cancelled. An owned but cancelled
      // request loses all its entries; a request that no longer owns the generation is left
      // untouched.
      val shouldReport = synchronized(retryLifecycleLock) {
        val ownsGeneration =
          requestCancellationGenerations[taskId] ==
            expectedGeneration
        val stillRequested =
          ownsGeneration &&
            isCancellationGenerationCurrent(
              expectedDownloadUid,
              expectedGeneration,
            )
        if (ownsGeneration) {
          taskStore.remove(taskId)
          lastProgressUpdate.remove(taskId)
          retryAttempts.remove(taskId)
          pendingRetryDownloadUids.remove(taskId)
          responseMetadata.remove(taskId)
          if (!stillRequested) {
            originalRequests.remove(taskId)
            requestCancellationGenerations.remove(taskId)
          }
        }
        stillRequested
      }
      if (!shouldReport) return
      
      // Emit error event for failed retry setup with more context
      val payload = mutableMapOf<String, Any?>(
        "downloadUid" to originalRequest.downloadUid,
        "errorReason" to "Retry setup failed: ${e.message}"
      )
      // The error payload carries only the uid, the reason and the attempt; there is no filePath
      // or response detail.
      putAttempt(payload, originalRequest.attempt)
      try {
        emitEvent("download-error", taskId, payload)
      } finally {
        clearRetryTrackingForGeneration(
          taskId,
          expectedGeneration,
        )
      }
    }
  }

  /**
   * Guarded hand-off for a byte-range retry. A new worker is registered and submitted only if the
   * pending entry, the request generation and the download generation all still match; otherwise
   * tracking for that generation is cleared. A rejected submission throws up to retryDownload's
   * catch.
   */
  private fun retryExactRange(
    originalRequest: DownloadTransferRequest,
    expectedGeneration: Long,
  ) {
    val task = ExactRangeTask(originalRequest)
    val enqueued = synchronized(retryLifecycleLock) {
      if (
        pendingRetryDownloadUids[originalRequest.id] ==
          originalRequest.downloadUid &&
        requestCancellationGenerations[originalRequest.id] ==
          expectedGeneration &&
        originalRequests.containsKey(originalRequest.id) &&
        isCancellationGenerationCurrent(
          originalRequest.downloadUid,
          expectedGeneration,
        )
      ) {
        exactRangeTasks[originalRequest.id] = task
        pendingRetryDownloadUids.remove(
          originalRequest.id,
          originalRequest.downloadUid,
        )
        exactRangeExecutor.execute {
          runExactRangeTask(task, expectedGeneration)
        }
        true
      } else false
    }
    if (!enqueued) {
      clearRetryTrackingForGeneration(
        originalRequest.id,
        expectedGeneration,
      )
    }
  }

  /**
   * The payload is copied with toMap, so later changes to the caller's mutable map never reach
   * subscribers.
   */
  private fun emitEvent(
    eventName: String,
    taskId: Int,
    payload: Map<String, Any?>,
  ) {
    eventDispatcher.publish(
      DownloadTransferEvent(
        name = eventName,
        taskId = taskId,
        payload = payload.toMap(),
      ),
    )
  }
}
