/*
 * Emits the series count for a cache, category and search text, taking it from the saved
 * favourites set, from a merged count over the state's merge keys, or from a single-cache count,
 * in that order of precedence.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class SeriesCountTransform(
    private val model: SeriesViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Int>,
        triple: Triple<String, String, String>,
    ) {
        val (activeCache, category, rawQuery) = triple
        // Merge keys come from the current state, not from the triple, so a change to them alone
        // does not reach this transform.
        val isMerged = model._state.value.activeMergeKeys.size > 1
        val mergeCaches = model._state.value.activeMergeKeys
        // Queries shorter than two characters count as no search, so "a" leaves searchFts blank.
        val searchFts = if (rawQuery.length >= 2) ftsPrefixQuery(rawQuery) else ""
        val countFlow = if (category == "Favoriten" && searchFts.isBlank()) {
            // The repository counts no favourites; the saved set does.
            flowOf(model._state.value.favorites.size)
        } else if (isMerged && searchFts.isBlank()) {
            // A non-blank search skips this branch, so searching always counts in the single
            // active cache, even when merged.
            AppRepos.series(model.context).totalCountMerged(mergeCaches, category)
        } else {
            AppRepos.series(model.context).totalCount(activeCache, category, searchFts)
        }
        collector.emitAll(countFlow)
    }
}
