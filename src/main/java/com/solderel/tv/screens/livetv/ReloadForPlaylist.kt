/*
 * Clears Live TV state to defaults, then reloads category order, favorites and channels, in that
 * order.
 */
package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.update

suspend fun reloadForPlaylist(viewModel: LiveTVViewModel) {
    viewModel.baseCatItems = emptyList()
    viewModel._uiState.update { LiveTVUiState() }
    viewModel.loadCategoryOrder()
    viewModel.loadFavorites()
    viewModel.loadChannels()
}
