package com.solderel.tv.screens.movies

import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reads the saved playlist settings, seeds the initial UI state in one update
 * and then starts the category, trending and merged-category loads.
 */
internal suspend fun CoroutineScope.loadMovies(model: MoviesViewModel) {

    // ──────────────────────────────────────────────────────────────────────────
    // STEP 1 — Saved preferences
    // ──────────────────────────────────────────────────────────────────────────
    val playlistData = model.prefs.getAllPlaylists()
    val activeIdx    = model.prefs.getActivePlaylistIndex()   // respects user's selected playlist
    val favIds       = model.prefs.getMovieFavorites()

    // An out-of-range saved index gives null here, so every per-playlist setting below falls back
    // to the "default" key.
    val activeData  = playlistData.getOrNull(activeIdx)
    val activePlKey = if (activeData != null) {
        model.buildCacheKey(model.resolvePlaylist(activeData)) ?: "default"
    } else "default"

    // Load custom category order
    val savedCustomOrder: List<String> = model.prefs.getMovieCatOrder(activePlKey) ?: emptyList()

    // Parse category sort preference
    val savedCatSortName = model.prefs.getMovieCatSortFor(activePlKey)
    var savedCatSort     = model.parseCatSort(savedCatSortName)
    // Keep the sort consistent with whether a custom order exists
    if (savedCustomOrder.isNotEmpty() && savedCatSort == CategorySort.DEFAULT) {
        // A saved custom order turns DEFAULT into CUSTOM, and CUSTOM with no saved order drops
        // back to DEFAULT. So CUSTOM is only kept when there is an order to apply.
        savedCatSort = CategorySort.CUSTOM
    } else if (savedCustomOrder.isEmpty() && savedCatSort == CategorySort.CUSTOM) {
        savedCatSort = CategorySort.DEFAULT
    }

    // Count the stored movies of the active playlist on IO so dbAllMoviesTotal
    // is set with the first state; any failure falls back to 0.
    val immediateDbTotal = if (activeData != null) {
        try {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                AppRepos.movies(model.context).count(activePlKey)
            }
        } catch (e: Throwable) { 0 }
    } else 0

    // Load hidden categories for active playlist
    val hiddenCats = model.prefs.getHiddenMovieCategories(activePlKey)

    // Cache keys of all active playlists, only when more than one is active
    val activePls   = model.prefs.getActivePlaylists()
    // Indices past the playlist list and null or blank keys are dropped. distinct() makes two
    // playlists with the same cache key count once.
    val preMergedKeys = if (activePls.size > 1)
        activePls.mapNotNull { idx ->
            playlistData.getOrNull(idx)?.let { d ->
                model.buildCacheKey(model.resolvePlaylist(d))?.takeIf { it.isNotBlank() }
            }
        }.distinct()
    else emptyList()

    // Seed initial state in one update so UI has the base settings immediately
    model._state.update { it.copy(
        activePlaylistIdx    = activeIdx,
        playlists            = playlistData,
        hiddenCategories     = hiddenCats,
        categoryOrder        = savedCustomOrder,
        categorySort         = savedCatSort,
        favorites            = favIds,
        dbAllMoviesTotal     = immediateDbTotal,
        activeMergeKeys      = preMergedKeys
    )}

    // Resolve the DB playlist ID lazily, on first await.
    model.dbPlaylistIdDeferred = async(start = CoroutineStart.LAZY) {
        // LAZY means the lookup does not run until the deferred is awaited or started.
        model.resolveDbPlaylistIdSuspend()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // STEP 2 — Initial content load
    // ──────────────────────────────────────────────────────────────────────────
    launch { model.loadInitial() }

    // ──────────────────────────────────────────────────────────────────────────
    // STEP 3 — Trending load
    // ──────────────────────────────────────────────────────────────────────────
    model.trendingJob = launch { model.loadTrendingFull() }

    // ──────────────────────────────────────────────────────────────────────────
    // STEP 4 — Merged categories
    // ──────────────────────────────────────────────────────────────────────────

    // Refresh merged category items when more than one playlist key is active.
    if (preMergedKeys.size > 1) {
        // This runs only with two or more distinct keys. Two active playlists that share one key
        // skip it.
        model.refreshMergedCatItemsFromRoom()
    }
}
