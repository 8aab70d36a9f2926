/*
 * Emits the total movie count for a (playlist, category, search prefix) triple. Merge keys are
 * read from the current state, not from the triple.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.repo.AppRepos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun MoviesViewModel.totalCountForTriple(t: Triple<kotlin.String, kotlin.String, kotlin.String>, it: FlowCollector<Int>) {
    val pl1     = t.first
    val fCat    = t.second
    val fPfx2   = t.third
    val isMerged2 = _state.value.activeMergeKeys.size > 1
    val mKeys2    = _state.value.activeMergeKeys
    // A prefix shorter than two characters gives an empty query, so no text filter is applied.
    val q2 = if (fPfx2.length >= 2) ftsPrefixQuery(fPfx2) else ""
    // The merged count is used only when there is no search. With a query, only the triple's
    // playlist is counted, even when merged.
    it.emitAll(
        if (isMerged2 && q2.isBlank()) AppRepos.movies(context).totalCountMerged(mKeys2, fCat)
        else AppRepos.movies(context).totalCount(pl1, fCat, q2)
    )
}
