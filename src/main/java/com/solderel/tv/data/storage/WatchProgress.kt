/*
 * Saved playback position and duration, with the save time and an optional series id.
 */
package com.solderel.tv.data.storage

data class WatchProgress(
    val position: Long,
    val duration: Long,
    val savedAt:  Long,
    // Serien-Kontext
    val seriesId: String? = null,
)
