package com.solderel.tv.screens.movies

import com.solderel.tv.data.model.PlaylistData

/**
 * Immutable UI state of the movies screen.
 */
data class MoviesUiState(
    // ── Content
    val movies: List<Movie>        = emptyList(),
    val catItems: List<RawCatItem> = emptyList(),
    val filtered: List<Movie>      = emptyList(),
    val rows: List<List<Movie>>    = emptyList(),
    val rightData: List<RightItem> = emptyList(),
    // ── Active state
    val activeCategory: String  = "",
    val searchQuery: String     = "",
    val debouncedSearchQuery: String = "",
    val hiddenCategories: Set<String> = emptySet(),
    val isLoading: Boolean      = true,
    val isCategoryMoviesLoading: Boolean = false,
    val isRefreshing: Boolean   = false,
    // ── Sort modes
    val categorySort: CategorySort = CategorySort.DEFAULT,
    val contentSort: ContentSort   = ContentSort.DEFAULT,
    // ── Trending
    val trendItems: List<Movie> = emptyList(),
    val trendExpanded: Boolean  = false,
    // ── Watched movies
    val watchExpanded: Boolean       = false,
    val watchMovies: List<WatchMovie> = emptyList(),
    // ── Favorites
    val favorites: Set<String> = emptySet(),
    // ── Category search
    val catSearch: String = "",
    // ── Modal
    val showCatSortModal: Boolean     = false,
    val showContentSortModal: Boolean = false,
    // ── Import info
    val importInfo: ImportInfo? = null,
    // ── Playlists
    val playlists: List<PlaylistData> = emptyList(),
    val activePlaylistIdx: Int        = 0,
    // ── Xtream category map
    val xtreamCatMap: Map<String, String> = emptyMap(),
    // ── True when the active playlist is an Xtream source
    val isXtream: Boolean = false,
    // ── Category name order
    val categoryOrder: List<String> = emptyList(),
    // ── Total movies across all categories
    val dbAllMoviesTotal: Int = 0,
    // ── Category merging
    val activeMergeKeys: List<String> = emptyList(),
    val activeCategoryIdx: Int = -1,
    val mergedCatItemsFromDb: List<RawCatItem>? = null,
)
