/*
 * Fetches the VOD category list from the Xtream API without any filtering.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.XtreamCategory

private suspend fun fetchVodCategories(api: XtreamApi): List<XtreamCategory> = api.getVodCategories()
