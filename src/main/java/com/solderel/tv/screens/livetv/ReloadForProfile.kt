/*
 * Reloads favorites, category order and channels without clearing UI state first.
 */
package com.solderel.tv.screens.livetv

suspend fun reloadForProfile(viewModel: LiveTVViewModel) {
    viewModel.loadFavorites()
    viewModel.loadCategoryOrder()
    viewModel.loadChannels()
}
