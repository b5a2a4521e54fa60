/*
 * React Native bridge over DownloadTransferEngine. It turns JS request maps into
 * DownloadTransferRequest objects and passes actions and cancellations to the engine. It also owns
 * one event sink that forwards engine events to JS through RCTDeviceEventEmitter. JS attaches the
 * sink with prepareEventSink and receives the download identities the engine returns. The sink is
 * detached either on request or when the module is invalidated. Engine errors during request
 * creation are turned into promise rejections with a code.
 */
package com.fenrolor.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class FetchyModule(
  reactContext: ReactApplicationContext,
  private val engine: DownloadTransferEngine,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * The check throws IllegalStateException when no React instance is active; a payload value of an
   * unsupported type also throws, from toWritableMap.
   */
  private val eventSink = DownloadTransferEventSink { event ->
    check(reactApplicationContext.hasActiveReactInstance()) { "React bridge is not active" }
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event.name, event.payload.toWritableMap())
  }

  override fun getName(): String = "FetchyModule"

  /**
   * addListener and removeListeners are empty because JS NativeEventEmitter expects these methods
   * to exist; emission does not depend on them.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  @ReactMethod
  fun prepareEventSink(promise: Promise) {
    val attachments = Arguments.createArray()
    // Each identity becomes a map, and a null attempt is written as an explicit null instead of
    // being omitted.
    engine.prepareEventSink(eventSink).forEach { identity ->
      attachments.pushMap(
        Arguments.createMap().apply {
          putInt("downloadUid", identity.downloadUid)
          identity.attempt?.let { putDouble("attempt", it) } ?: putNull("attempt")
        },
      )
    }
    promise.resolve(attachments)
  }

  @ReactMethod
  fun detachEventSink() {
    engine.detachEventSink(eventSink)
  }

  /**
   * The sink is detached before super.invalidate so the engine stops emitting into a context that
   * is being torn down.
   */
  override fun invalidate() {
    engine.detachEventSink(eventSink)
    super.invalidate()
  }

  @ReactMethod
  fun makeRequest(requestObject: ReadableMap, promise: Promise) {
    try {
      promise.resolve(engine.makeRequest(requestObject.toTransferRequest()))
    } catch (error: InvalidDownloadUrlException) {
      promise.reject("INVALID_URL", error.message, error)
    } catch (error: Exception) {
      promise.reject("REQUEST_ERROR", "Failed to create download request: ${error.message}", error)
    }
  }

  @ReactMethod
  fun action(action: String, id: Int) {
    engine.action(action, id)
  }

  @ReactMethod
  fun cancelByDownloadUid(downloadUid: Int, promise: Promise) {
    // If the React instance is gone when the callback runs, the promise is left unsettled.
    engine.cancelByDownloadUid(downloadUid) { cancelled ->
      if (reactApplicationContext.hasActiveReactInstance()) promise.resolve(cancelled)
    }
  }

  @ReactMethod
  fun cleanupDownloads() {
    engine.cancelAll()
  }

  /**
   * downloadUid arrives as a string and is parsed, so "42" gives 42 while "4.2" throws
   * NumberFormatException. Header values that are not strings are dropped. connectionCount
   * defaults to 5 and speedLimitBytesPerSec to 0.0. A missing or null attempt or mediaPayloadMode
   * becomes null.
   */
  private fun ReadableMap.toTransferRequest(): DownloadTransferRequest =
    DownloadTransferRequest(
      url = requiredString("url"),
      filePath = requiredString("filePath"),
      headers = getMap("headers")?.toHashMap().orEmpty()
        .filterValues { it is String }
        .mapValues { (_, value) -> value as String },
      downloadUid = requiredString("downloadUid").toInt(),
      id = getInt("id"),
      connectionCount = if (hasKey("connectionCount")) getInt("connectionCount") else 5,
      speedLimitBytesPerSec = if (hasKey("speedLimitBytesPerSec")) {
        getDouble("speedLimitBytesPerSec")
      } else {
        0.0
      },
      attempt = if (hasKey("attempt") && !isNull("attempt")) getDouble("attempt") else null,
      mediaPayloadMode = if (hasKey("mediaPayloadMode") && !isNull("mediaPayloadMode")) {
        getString("mediaPayloadMode")
      } else {
        null
      },
    )

  private fun ReadableMap.requiredString(key: String): String =
    requireNotNull(getString(key)) { "Missing $key" }

  /**
   * Int is matched before Number, so ints stay ints while other numbers become doubles; for
   * example, a Long 3000000000 is sent as 3.0E9.
   */
  private fun Map<String, *>.toWritableMap(): WritableMap =
    Arguments.createMap().apply {
      forEach { (key, value) ->
        when (value) {
          null -> putNull(key)
          is Boolean -> putBoolean(key, value)
          is Int -> putInt(key, value)
          is Number -> putDouble(key, value.toDouble())
          is String -> putString(key, value)
          else -> throw IllegalArgumentException(
            "Unsupported transfer event value for $key: ${value.javaClass.name}",
          )
        }
      }
    }

  private companion object {
    const val TAG = "DownloadTransferEngine"
  }
}
