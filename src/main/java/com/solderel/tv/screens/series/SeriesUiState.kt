package com.solderel.tv.screens.series

import com.solderel.tv.data.model.PlaylistData

/** Gesamter UiState des SeriesViewModels. */
data class SeriesUiState(
    // Rohdaten
    val seriesItems: List<SeriesItem> = emptyList(),
    val catItems: List<SeriesRawCatItem> = emptyList(),

    // Gefilterte + gruppierte Ansicht
    val filtered: List<SeriesItem> = emptyList(),
    val rows: List<List<SeriesItem>> = emptyList(),       // Zeilen – Linke Spalte
    val rightData: List<SeriesRightItem> = emptyList(),   // Rechte Spalte

    // Filter / Suche
    val activeCategory: String = "Alle",
    val catSearch: String = "",
    val searchQuery: String = "",           // Eingabe + Debounce
    val debouncedSearchQuery: String = "",

    // Laden
    val isLoading: Boolean = true,
    val isCategoryLoading: Boolean = false,
    val isRefreshing: Boolean = false,

    // Sortierung
    val categorySort: SeriesCategorySort = SeriesCategorySort.DEFAULT,
    val contentSort: SeriesContentSort = SeriesContentSort.DEFAULT,
    val categoryOrder: List<String> = emptyList(),

    // Sektionen
    val trendItems: List<SeriesItem> = emptyList(),
    val trendExpanded: Boolean = false,
    val watchSeries: List<WatchSeries> = emptyList(),
    val watchExpanded: Boolean = false,
    val hiddenCategories: Set<String> = emptySet(),
    val favorites: Set<String> = emptySet(),

    // Sonstiges
    val playlist: PlaylistData? = null,
    val errorMsg: String? = null,
    val importInfo: SeriesImportInfo? = null,

    // Modals
    val showCatSortModal: Boolean = false,
    val showContentSortModal: Boolean = false,

    val dbAllSeriesTotal: Int = 0,               // Gesamtanzahl aller Serien in DB
    val activeMergeKeys: List<String> = emptyList(),
    val activeCategoryIdx: Int = -1,
    val mergedCatItemsFromDb: List<SeriesRawCatItem>? = null,
)
