/*
 * An exception that carries a string error code alongside its message.
 */
package com.fenrolor.app

class StorageBackendException(
  val code: String,
  message: String,
  cause: Throwable? = null
) : Exception(message, cause)
