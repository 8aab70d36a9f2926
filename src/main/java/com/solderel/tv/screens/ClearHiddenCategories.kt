/*
 * Clears the hidden categories of whichever tab is active, for the playlist key that tab currently
 * holds. An empty set is saved to preferences first and then mirrored in that tab's state.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.screens.livetv.LiveTVViewModel

internal suspend fun clearHiddenCategories(
    preferences: AppPreferences,
    viewModel: LiveTVViewModel,
    activeTab: MutableState<CatMgrTab>,
    livePlKey: MutableState<String>,
    liveHidden: MutableState<Set<String>>,
    movPlKey: MutableState<String>,
    movieHidden: MutableState<Set<String>>,
    serPlKey: MutableState<String>,
    seriesHidden: MutableState<Set<String>>
) {
    when (activeTab.value) {
        CatMgrTab.LIVE -> {
            preferences.setHiddenLiveTvCategories(emptySet(), livePlKey.value)
            liveHidden.value = emptySet()
            // Only the live tab also tells the view model to reload its hidden categories; the
            // movie and series branches update local state only.
            viewModel.reloadHiddenCategories()
        }
        CatMgrTab.MOVIES -> {
            preferences.setHiddenMovieCategories(emptySet(), movPlKey.value)
            movieHidden.value = emptySet()
        }
        CatMgrTab.SERIES -> {
            preferences.setHiddenSeriesCategories(emptySet(), serPlKey.value)
            seriesHidden.value = emptySet()
        }
    }
}
