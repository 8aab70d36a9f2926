/*
 * Fetches Xtream movie streams, passing the optional category id straight to the API.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.XtreamMovie

private suspend fun fetchStreams(api: XtreamApi, categoryId: String?): List<XtreamMovie> =
    api.getMovies(categoryId)
