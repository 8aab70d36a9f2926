/*
 * Loads live categories and channels concurrently in the caller's scope and returns both once each
 * request finishes.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.XtreamCategory
import com.solderel.tv.data.model.XtreamChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class FetchLiveCategoriesAndChannels(
    private val api: XtreamApi,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<List<XtreamCategory>, List<XtreamChannel>> {
        // Both requests start before either is awaited, so they run concurrently rather than one
        // after the other.
        val catDeferred = scope.async { api.getLiveCategories() }
        val chDeferred = scope.async { api.getLiveChannels() }
        val categories = catDeferred.await()
        val channels = chDeferred.await()
        return Pair(categories, channels)
    }
}
