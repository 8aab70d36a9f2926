/*
 * Loads the stored hidden categories for the current Live TV playlist into UI state.
 */
package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.update

suspend fun reloadHiddenCategories(viewModel: LiveTVViewModel) {
    val key = viewModel.liveTvPlaylistKey()
    val hidden = viewModel.prefs.getHiddenLiveTvCategories(key)
    viewModel._uiState.update { it.copy(hiddenCategories = hidden) }
    // Display items are rebuilt only once raw categories exist; before that, only the hidden set
    // is stored.
    if (viewModel.rawBaseCatItems.isNotEmpty()) {
        val state = viewModel._uiState.value
        viewModel._uiState.update { it.copy(catItems = viewModel.buildDisplayCatItems(state.favorites)) }
    }
}
