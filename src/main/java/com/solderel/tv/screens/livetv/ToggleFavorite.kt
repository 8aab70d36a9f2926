/*
 * Flips a channel id in the favorites set, launches its persistence and publishes the new set to
 * the UI state, rebuilding category items only once rawBaseCatItems has content.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun LiveTVViewModel.toggleFavorite(channelId: String) {
    val current = _uiState.value.favorites
    val newFavs = if (channelId in current) current - channelId else current + channelId
    // Persist immediately
    viewModelScope.launch { prefs.setFavorites(newFavs) }
    _uiState.update { it.copy(favorites = newFavs) }
    // The "Favoriten" count follows the set, as after loadFavorites.
    if (rawBaseCatItems.isNotEmpty()) _uiState.update { it.copy(catItems = buildDisplayCatItems(newFavs)) }
}
