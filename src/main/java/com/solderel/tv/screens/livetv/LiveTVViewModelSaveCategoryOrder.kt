/*
 * Saves a user-chosen category order for the current playlist and switches category sorting to
 * custom. It then updates the UI state and, if base categories are loaded, rebuilds the displayed
 * category list.
 */
package com.solderel.tv.screens.livetv

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun LiveTVViewModel.saveCategoryOrder(names: List<String>) {
        viewModelScope.launch {
            val key = liveTvPlaylistKey()
            prefs.saveLiveTvCatOrder(names, key)
            prefs.saveLiveTvCatSortFor("custom", key)
            savedCatOrder = names
            _uiState.update { it.copy(catOrder = names, catSort = LiveTvCatSort.CUSTOM) }
            // If no raw categories are loaded yet, only the saved order and state change, and
            // nothing is rebuilt.
            if (rawBaseCatItems.isNotEmpty()) {
                rebuildBaseCatItems(sort = LiveTvCatSort.CUSTOM, catOrder = names)
                // Favorites are read from the current state so the rebuilt display list keeps
                // them.
                val favorites = _uiState.value.favorites
                _uiState.update { it.copy(catItems = buildDisplayCatItems(favorites)) }
            }
        }
    }
