/*
 * Pairs an optional init segment path with its ordered media paths.
 */
package com.fenrolor.app

data class DownloadSegmentGroup(val initPath: String?, val mediaPaths: List<String>)
