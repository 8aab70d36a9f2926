/*
 * Suspending function object that loads every saved playlist from the app preferences and returns
 * them as a list.
 */
package com.solderel.tv.screens.parental

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal class PlaylistsLoader(private val prefs: AppPreferences) {
    suspend operator fun invoke(scope: CoroutineScope): List<PlaylistData> = prefs.getAllPlaylists()
}
