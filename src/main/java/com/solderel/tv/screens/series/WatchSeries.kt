/*
 * Pairs a series with its saved playback progress.
 */
package com.solderel.tv.screens.series

/**
 * The percent is stored as given and is not computed here from position and duration.
 */
data class WatchSeries(val series: SeriesItem, val position: Long, val duration: Long, val percent: Float,
    val savedAt: Long = 0,
    val episodeId: String = "")
