/*
 * Fetches the movie category list through the Xtream API.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.XtreamCategory

private suspend fun fetchMovieCategories(api: XtreamApi): List<XtreamCategory> {
    // Any exception gives an empty list, so callers never see the failure.
    return try { api.getMovieCategories() } catch (_: Exception) { emptyList() }
}
