/*
 * Fetches the live, VOD and series category lists from the API in turn and records their names
 * with ParentalControl under "live", "movies" and "series". Each fetch runs in its own
 * runCatching, so one failing list is logged and does not stop the others.
 */
package com.solderel.tv.lib

import android.util.Log

import com.solderel.tv.data.api.XtreamApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.prefetchCategoriesFromPlaylist(api: XtreamApi): Result<Unit> {
    runCatching {
        val cats = api.getLiveCategories().map { it.categoryName }
        Log.i("ParentalControl", "prefetch live: ${cats.size} cats")
        ParentalControl.recordSeenCategories("live", cats)
    }
        .onFailure { e -> Log.w("ParentalControl", "prefetch live FAILED: ${e.message}") }
    runCatching {
        val cats = api.getVodCategories().map { it.categoryName }
        Log.i("ParentalControl", "prefetch movies: ${cats.size} cats")
        ParentalControl.recordSeenCategories("movies", cats)
    }
        .onFailure { e -> Log.w("ParentalControl", "prefetch movies FAILED: ${e.message}") }
    // Only the series outcome is returned; live and movies failures are only logged, so a success
    // result can still follow their failure.
    return runCatching {
        val cats = api.getSeriesCategories().map { it.categoryName }
        Log.i("ParentalControl", "prefetch series: ${cats.size} cats")
        ParentalControl.recordSeenCategories("series", cats)
    }
        .onFailure { e -> Log.w("ParentalControl", "prefetch series FAILED: ${e.message}") }
}
