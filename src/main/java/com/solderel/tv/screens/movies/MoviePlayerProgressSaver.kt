/*
 * Saves pos and dur under movie.id, stamped with the wall-clock time read when save runs, not when
 * the object is built.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.WatchProgress

internal class MoviePlayerProgressSaver(
    private val prefs: AppPreferences,
    private val movie: Movie,
    private val pos: Long,
    private val dur: Long,
) {
    suspend fun save() {
        prefs.setWatchProgress(movie.id, WatchProgress(pos, dur, System.currentTimeMillis()))
    }
}
