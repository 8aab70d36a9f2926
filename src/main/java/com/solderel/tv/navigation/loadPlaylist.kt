/*
 * Suspending read of the saved playlist from app preferences; result may be null.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences

private suspend fun loadPlaylist(prefs: AppPreferences): PlaylistData? =
    prefs.getPlaylist()
