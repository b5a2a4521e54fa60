package com.fenrolor.app

/** A place downloads can be stored in. */
sealed interface StoredDownloadDestination {
  /**
   * Shown to users; each implementation supplies its own label.
   */
  val displayName: String
}
