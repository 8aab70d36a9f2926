/*
 * Adds or removes one series id in the saved favorites set.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.flow.update

internal class SeriesViewModelToggleFavorite(
    private val model: SeriesViewModel,
    private val id: String,
) {
    suspend fun invokeSuspend() {
        val current = model.prefs.getSeriesFavorites().toMutableSet()
        if (current.contains(id)) current.remove(id) else current.add(id)
        model.prefs.setSeriesFavorites(current)

        // The state is recomputed with the same set that was just saved.
        model._state.update { state ->
            model.recompute(state.copy(favorites = current))
        }
    }
}
