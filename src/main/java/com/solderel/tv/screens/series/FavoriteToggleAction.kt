/*
 * Toggles a series' favorite status through the supplied callback or, without one, by rewriting
 * the stored favorites set, then updates shared state for the UI.
 */
package com.solderel.tv.screens.series

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences

class FavoriteToggleAction(
    private val onToggleFavorite: ((String) -> Unit)?,
    private val series: SeriesItem,
    private val prefs: AppPreferences,
    private val isFavorite: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        if (onToggleFavorite != null) {
            onToggleFavorite.invoke(series.id)
            val current = isFavorite.value
            isFavorite.value = !current
        } else {
            // No callback supplied: toggle the persisted favorites directly
            val favorites = prefs.getSeriesFavorites().toMutableSet()
            if (series.id in favorites) favorites.remove(series.id) else favorites.add(series.id)
            prefs.setSeriesFavorites(favorites)
            // This is read back from the saved set rather than inverted, so the state matches
            // storage even if the two had drifted apart.
            isFavorite.value = series.id in favorites
        }
    }
}
