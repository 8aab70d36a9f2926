package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ──────────────────────────────────────────────────────────────────────────────
// Toggle hidden category
//       Rebuild the display list immediately after the hidden set changes.
//       Channels are NOT re-parsed (rawBaseCatItems unchanged); only visibility flips.
fun LiveTVViewModel.toggleHiddenCategory(name: String) {
    viewModelScope.launch {
        val hash = liveTvPlaylistKey()
        // Hidden categories are stored per playlist key, so each playlist keeps its own set.
        val current = prefs.getHiddenLiveTvCategories(hash).toMutableSet()
        if (name in current) current.remove(name) else current.add(name)
        prefs.setHiddenLiveTvCategories(current, hash)
        _uiState.update { it.copy(hiddenCategories = current) }
        // Rebuild display list: hidden categories now excluded from the active layer
        if (rawBaseCatItems.isNotEmpty()) {
            // This runs after the hidden set is written to state, so the rebuilt list sees the new
            // set.
            val favorites = _uiState.value.favorites
            _uiState.update { it.copy(catItems = buildDisplayCatItems(favorites)) }
        }
    }
}
