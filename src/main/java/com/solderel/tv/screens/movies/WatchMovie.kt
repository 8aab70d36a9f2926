package com.solderel.tv.screens.movies

/**
 * Recently-watched movie entry.
 */
data class WatchMovie(
    val movie:    Movie,
    val position: Long,   // resume position
    val duration: Long,   // total duration
    val percent:  Float,  // watched progress
    val savedAt:  Long = 0L  // time the entry was saved
)
