package com.solderel.tv.screens.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoviesViewModel : ViewModel() {

    fun loadXtreamCategoryMovies(playlist: PlaylistData, categoryId: String, categoryName: String) {
        viewModelScope.launch {
            // Clear the previous category's cards before the cache lookup, so they never show
            // under the new category name.
            _state.update {
                it.copy(
                    watchCategoryName = categoryName,
                    watchCards        = emptyList(),
                    watchIsLoading    = true
                )
            }
            val ck     = buildXtreamCatCacheKey(playlist, categoryId)
            val cached = withContext(Dispatchers.IO) { readCachedCategory(ck) }
            if (cached != null) {
                val uiState = withContext(Dispatchers.Default) { buildCachedCategoryState(cached) }
                // Merge-Auswahl nur beibehalten, wenn mehrere Kategorien aktiv sind
                _state.update { current ->
                    val preserveCB = if (current.activeMergeKeys.size > 1) current.mergedCatItemsFromDb else null
                    uiState.copy(mergedCatItemsFromDb = preserveCB)
                }
                loadWatchMovies(cached)
                // A cache hit skips the network request entirely.
                return@launch
            }
            try {
                val api  = XtreamApi(playlist)
                val raw  = withContext(Dispatchers.IO) { loadStreams(api, categoryId) }
                val movs = withContext(Dispatchers.Default) { buildMovies(raw, playlist, categoryName) }
                // The cache is written before the state update; if saving throws, the catch
                // reports an error and the loaded movies are not shown.
                withContext(Dispatchers.IO) { saveCategoryCache(ck, movs) }
                val uiState1 = withContext(Dispatchers.Default) { buildCategoryState(movs) }
                _state.update { current ->
                    val preserveCB = if (current.activeMergeKeys.size > 1) current.mergedCatItemsFromDb else null
                    uiState1.copy(mergedCatItemsFromDb = preserveCB)
                }
                loadWatchMovies(movs)
            } catch (e: Throwable) {
                _state.update {
                    it.copy(
                        watchIsLoading = false,
                        importInfo     = ImportInfo("error", e.message ?: "Lade-Fehler")
                    )
                }
            }
        }
    }

    // ── Xtream VOD-Info laden ─────────────────────────────────────────────
    /**
     * Ruft get_vod_info direkt vom Xtream-Server ab.
     * Gibt immer ein TmdbDetail zurück (kann leer sein bei Fehler).
     */
    suspend fun loadXtreamMovieInfo(movie: Movie): TmdbDetail {
        return withContext(Dispatchers.IO) {
            try {
                // Falls back to prefs.getPlaylist() when the active index is out of range; no
                // playlist at all yields an empty detail.
                val playlist = prefs.getAllPlaylists().getOrNull(_state.value.activePlaylistIdx)
                    ?: prefs.getPlaylist() ?: return@withContext TmdbDetail()
                val resolvedPlaylist = resolvePlaylist(playlist)
                // Either an xtream type or a set xtreamServer is enough to query the server.
                if (resolvedPlaylist.type != "xtream" && resolvedPlaylist.xtreamServer == null) return@withContext TmdbDetail()
                val api = XtreamApi(resolvedPlaylist)
                api.getVodInfo(movie.vodId)
            } catch (e: Exception) {
                TmdbDetail()
            }
        }
    }
}
