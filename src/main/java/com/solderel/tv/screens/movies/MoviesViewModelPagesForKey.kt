/*
 * Picks the paged movie source for a page key and emits all of its pages into the collector. A
 * blank playlist gives empty paging. Otherwise the choice follows a fixed priority: search prefix
 * first, then category, then merged keys, then plain, and sort order picks the variant.
 */
package com.solderel.tv.screens.movies

import androidx.paging.PagingData
import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MoviesViewModel.pagesForKey(mk: MoviesViewModel.MoviePageKey, it: FlowCollector<PagingData<Movie>>) {
    it.emitAll(
        if (mk.pl.isBlank()) flowOf(PagingData.empty())
        else {
            val r      = AppRepos.movies(context)
            val merged = mk.mergeKeys.size > 1
            when {
                // Search wins over category and sort. If the prefix turns into a blank FTS query,
                // the result is empty paging rather than the unfiltered list.
                mk.fPfx.length >= 2 -> { val p = ftsPrefixQuery(mk.fPfx); if (p.isBlank()) flowOf(PagingData.empty()) else r.searchPaged(mk.pl, p, mk.fCat) }
                // "Alle" counts as no category filter. Merged category paging ignores the sort
                // setting.
                mk.fCat.isNotBlank() && mk.fCat != "Alle" -> if (merged) r.pagerByCategoryMerged(mk.mergeKeys, mk.fCat) else when (mk.sort) { ContentSort.TOP_RATED -> r.pagerByCategoryByRating(mk.pl, mk.fCat); ContentSort.NEWLY_ADDED -> r.pagerByCategoryByYear(mk.pl, mk.fCat); else -> r.pagerByCategory(mk.pl, mk.fCat) }
                merged -> when (mk.sort) { ContentSort.TOP_RATED -> r.pagerAllByRatingMerged(mk.mergeKeys); ContentSort.NEWLY_ADDED -> r.pagerAllByYearMerged(mk.mergeKeys); else -> r.pagerAllMerged(mk.mergeKeys) }
                else -> when (mk.sort) { ContentSort.TOP_RATED -> r.pagerAllByRating(mk.pl); ContentSort.NEWLY_ADDED -> r.pagerAllByYear(mk.pl); else -> r.pagerAll(mk.pl) }
            }
        }
    )
}
