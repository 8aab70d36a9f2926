package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateNavIsPaid(
    prefs: AppPreferences,
    navIsPaid: (Boolean) -> Unit
) {
    // Both reads run on IO. navIsPaid is assigned after withContext returns, back on the caller's
    // dispatcher.
    val hasPlaylists = withContext(Dispatchers.IO) {
        prefs.getAllPlaylists().isNotEmpty()
    }
    // The paid flag is only refreshed while no playlist is stored
    if (!hasPlaylists) {
        val paid = withContext(Dispatchers.IO) {
            prefs.getIsPaid()
        }
        navIsPaid(paid)
    }
}
