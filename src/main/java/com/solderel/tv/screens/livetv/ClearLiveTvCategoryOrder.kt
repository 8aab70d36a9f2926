package com.solderel.tv.screens.livetv

private suspend fun LiveTVViewModel.clearLiveTvCategoryOrder() {
    // Both the empty order and the DEFAULT sort are saved under this key.
    val key = liveTvPlaylistKey()
    prefs.saveLiveTvCatOrder(emptyList(), key)
    prefs.saveLiveTvCatSortFor("DEFAULT", key)
}
