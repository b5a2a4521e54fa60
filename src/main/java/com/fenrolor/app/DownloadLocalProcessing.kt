/*
 * Carries a start and duration in seconds, plus fade-in, fade-out and convert flags.
 */
package com.fenrolor.app

data class DownloadLocalProcessing(
    val startSeconds: Double,
    val durationSeconds: Double,
    val fadeIn: Boolean,
    val fadeOut: Boolean,
    val convert: Boolean,
)
