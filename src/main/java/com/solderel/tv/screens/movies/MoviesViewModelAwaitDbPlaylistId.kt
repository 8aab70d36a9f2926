/*
 * Waits for the playlist id deferred and yields null when it is unset or its await throws.
 */
package com.solderel.tv.screens.movies

internal suspend fun MoviesViewModel.awaitDbPlaylistId(): String? = try {
    dbPlaylistIdDeferred?.await()
} catch (_: Exception) { null }
