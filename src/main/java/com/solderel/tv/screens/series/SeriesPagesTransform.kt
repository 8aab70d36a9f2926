/*
 * Builds the paged series list for a page key by choosing a repository pager from search,
 * category, merge state and sort order. For "Favoriten" it then filters each page to the favourite
 * ids. Search takes precedence over category, category over merging, and merging over the
 * single-cache sort choices.
 */
package com.solderel.tv.screens.series

import androidx.paging.PagingData
import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import androidx.paging.filter

internal class SeriesPagesTransform(
    private val model: SeriesViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<PagingData<SeriesItem>>,
        key: SeriesViewModel.SeriesPageKey,
    ) {
        val activeCache = key.activeCache
        val mergeKeys = key.mergeKeys
        val category = key.category
        val searchQuery = key.searchQuery
        val contentSort = key.contentSort
        // A blank cache key yields an empty result without touching the repository, unless
        // several playlists are merged.
        val pagingSource: Flow<PagingData<SeriesItem>> = if (activeCache.isBlank() && mergeKeys.size <= 1) {
            flowOf(PagingData.empty())
        } else {
            val repo = AppRepos.series(model.context)
            val isMerged = mergeKeys.size > 1
            when {
                // Search needs at least two characters and runs against one cache only: the active
                // cache, or else the first merge key, even when several playlists are merged.
                searchQuery.length >= 2 -> {
                    val ftsQuery = ftsPrefixQuery(searchQuery)
                    // A blank prefix query yields an empty list rather than an unfiltered one.
                    if (ftsQuery.isBlank()) {
                        flowOf(PagingData.empty())
                    } else {
                        repo.searchPaged(activeCache.ifBlank { mergeKeys.first() }, ftsQuery, category)
                    }
                }
                // Blank, "Alle" and "Favoriten" categories fall through to the all-series pagers
                // below.
                category.isNotBlank() && category != "Alle" && category != "Favoriten" -> {
                    // The merged category pager takes no sort order, so contentSort applies here
                    // only to a single cache.
                    if (isMerged) repo.pagerByCategoryMerged(mergeKeys, category)
                    else when (contentSort) {
                        SeriesContentSort.TOP_RATED -> repo.pagerByCategoryByRating(activeCache, category)
                        SeriesContentSort.NEWLY_ADDED -> repo.pagerByCategoryByYear(activeCache, category)
                        else -> repo.pagerByCategory(activeCache, category)
                    }
                }
                // Example: merge keys [a, b] with TOP_RATED and category "Alle" use
                // pagerAllByRatingMerged.
                isMerged -> when (contentSort) {
                    SeriesContentSort.TOP_RATED -> repo.pagerAllByRatingMerged(mergeKeys)
                    SeriesContentSort.NEWLY_ADDED -> repo.pagerAllByYearMerged(mergeKeys)
                    else -> repo.pagerAllMerged(mergeKeys)
                }
                else -> when (contentSort) {
                    SeriesContentSort.TOP_RATED -> repo.pagerAllByRating(activeCache)
                    SeriesContentSort.NEWLY_ADDED -> repo.pagerAllByYear(activeCache)
                    else -> repo.pagerAll(activeCache)
                }
            }
        }
        // "Favoriten" pages through all series and keeps only the favourites.
        collector.emitAll(if (category == "Favoriten") pagingSource.map { page -> page.filter { it.id in key.favorites } } else pagingSource)
    }
}
