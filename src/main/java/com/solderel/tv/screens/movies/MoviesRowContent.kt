/*
 * Builds one grid row of paged movies, drops those blocked by parental control and renders the
 * rest with MovieRowItem. Clicks report the movie along with the active category from the shared
 * UI state.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems

import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.ui.theme.KenanColors

internal class MoviesRowContent(
    private val cols: Int,
    private val onSelectMovie: (Movie, String) -> Unit,
    private val stDelegate: State<MoviesUiState>,
    private val itemW: Dp,
    private val itemH: Dp,
    private val colors: KenanColors,
    private val loadedCount: Int,
    private val pagedItems: LazyPagingItems<Movie>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row index times the column count gives the first slot. For example, with cols 4, row
        // 2 covers slots 8 to 11, and with loadedCount 10 only slots 8 and 9 are read.
        val startIdx = index * cols
        val rowMovies = (0 until cols).mapNotNull { col ->
            val absIdx = startIdx + col
            if (absIdx < loadedCount) pagedItems[absIdx] else null
        }
        // Reactive: the set of visible movies in a row depends on the parental state,
        // so the tick is a key and a lock/unlock re-filters already-remembered rows.
        val visible = remember(rowMovies, ParentalControl.tick.collectAsState().value) {
            // Filtering runs only when controls are on, no PIN session is valid and some lock
            // exists. A movie with a playlist key is checked per playlist.
            if (ParentalControl.isEnabled() && !ParentalControl.isPinSessionValid() && ParentalControl.hasAnyLocks()) {
                rowMovies.filter {
                    val playlistKey = it.playlistKey
                    if (playlistKey != null) ParentalControl.canAccessCategoryForPlaylist(it.category, playlistKey) else ParentalControl.canAccessCategory(it.category)
                }
            } else {
                rowMovies
            }
        }
        // A row whose movies are all missing or hidden renders nothing.
        if (visible.isNotEmpty()) {
            val rowKey = index + 10000
            val favorites = stDelegate.value.favorites
            // The lambda reads activeCategory when it is called, so a click gets the category
            // current at click time, not at composition.
            val onMovieClick = remember(onSelectMovie, stDelegate) {
                { m: Movie -> onSelectMovie(m, stDelegate.value.activeCategory) }
            }
            MovieRowItem(visible, rowKey, favorites, onMovieClick, itemW, itemH, null, colors)
        }
    }
}
