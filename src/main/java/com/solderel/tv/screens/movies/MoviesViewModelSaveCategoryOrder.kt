/*
 * Saves the custom category order for the playlist key and marks that playlist's sort as CUSTOM.
 * It then recomputes state with that order, so the list shows it at once.
 */
package com.solderel.tv.screens.movies

import kotlinx.coroutines.flow.update

internal suspend fun MoviesViewModel.saveCategoryOrderBody(names: List<String>, plKey: String) {
    prefs.saveMovieCatOrder(names, plKey)
    prefs.saveMovieCatSortFor("CUSTOM", plKey)
    _state.update { cur ->
        recompute(
            cur.copy(
                categoryOrder = names,
                categorySort = CategorySort.CUSTOM
            )
        )
    }
}
