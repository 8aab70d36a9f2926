/*
 * Awaits the pending database playlist id, giving null when it is absent or throws.
 */
package com.solderel.tv.screens.series

internal suspend fun SeriesViewModel.awaitDbPlaylistId(): String? =
    try { dbPlaylistIdDeferred?.await() } catch (_: Exception) { null }
