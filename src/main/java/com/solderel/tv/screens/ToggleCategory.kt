/*
 * Flips one category name in or out of the active tab's hidden set. It writes the new set to
 * AppPreferences under that tab's playlist key, then updates the in-memory state.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.screens.livetv.LiveTVViewModel

/** Toggle a category's hidden state and persist it. */
private suspend fun toggleCategory(
    name: String,
    prefs: AppPreferences,
    viewModel: LiveTVViewModel,
    activeTab: MutableState<CatMgrTab>,
    liveHidden: MutableState<Set<String>>,
    livePlKey: MutableState<String>,
    movieHidden: MutableState<Set<String>>,
    movPlKey: MutableState<String>,
    seriesHidden: MutableState<Set<String>>,
    serPlKey: MutableState<String>
) {
    when (activeTab.value) {
        CatMgrTab.LIVE -> {
            // The set is copied, not mutated, so the state receives a new instance; for example,
            // with {"News"}, toggling "News" gives {} and toggling "Sports" gives {"News",
            // "Sports"}.
            val updated = liveHidden.value.toMutableSet().apply {
                if (contains(name)) remove(name) else add(name)
            }
            // Preferences are written first, so if this call throws, liveHidden keeps its old
            // value.
            prefs.setHiddenLiveTvCategories(updated, livePlKey.value)
            liveHidden.value = updated
            // Only the live tab tells the view model to reload; the movie and series branches
            // update their local state only.
            viewModel.reloadHiddenCategories()
        }
        CatMgrTab.MOVIES -> {
            val updated = movieHidden.value.toMutableSet().apply {
                if (contains(name)) remove(name) else add(name)
            }
            prefs.setHiddenMovieCategories(updated, movPlKey.value)
            movieHidden.value = updated
        }
        CatMgrTab.SERIES -> {
            val updated = seriesHidden.value.toMutableSet().apply {
                if (contains(name)) remove(name) else add(name)
            }
            prefs.setHiddenSeriesCategories(updated, serPlKey.value)
            seriesHidden.value = updated
        }
    }
}
