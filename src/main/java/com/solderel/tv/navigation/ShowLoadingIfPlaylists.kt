/*
 * Checks for stored playlists off the main thread and, if any exist, reports a Loading navigation
 * state through the callback.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showLoadingIfPlaylists(
    prefs: AppPreferences,
    onShowRemote: (NavState) -> Unit
) {
    // Playlists are read on Dispatchers.IO, and only the emptiness result comes back to the
    // caller's context.
    val hasPlaylists = withContext(Dispatchers.IO) {
        prefs.getAllPlaylists().isNotEmpty()
    }
    // When no playlist is stored, onShowRemote is not called at all.
    if (hasPlaylists) {
        onShowRemote(NavState.Loading(true, true))
    }
}
