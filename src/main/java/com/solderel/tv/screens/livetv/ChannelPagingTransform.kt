package com.solderel.tv.screens.livetv

import androidx.paging.PagingData

import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.repo.AppRepos

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Paginated channel list.
 *
 * params: [0] playlist key, [1] "|"-separated merged playlist keys,
 * [2] category name and optional category playlist key separated by a tab,
 * [3] search query.
 *
 * Routing:
 *   • no playlist key                 → empty
 *   • search query ≥ 2 chars          → FTS in the playlist, filtered by category
 *   • category playlist key, no group → pagerAll(categoryPlaylistKey)
 *   • category playlist key, group    → pagerByGroup(categoryPlaylistKey, name)
 *   • merged view, no group           → pagerAllMerged(playlistKeys)
 *   • merged view, group              → pagerByGroupMerged(playlistKeys, name)
 *   • otherwise                       → pagerAll / pagerByGroup on the playlist
 * "Alle", "Favoriten" and a blank name count as "no group".
 */
internal class ChannelPagingTransform(private val vm: LiveTVViewModel) {
    suspend fun kotlinx.coroutines.flow.FlowCollector<PagingData<Channel>>.invoke(
        params: List<String>,
    ) {
        emitAll(run {
        // params must hold at least four entries, or indexing throws.
        val playlistKey = params[0]
        // Blank segments are dropped: "a||b" gives [a, b] and "" gives [], so merging needs two
        // real keys.
        val mergedKeysList = params[1].split("|").filter { it.isNotBlank() }
        val modeKey = params[2].substringBefore("\t")
        // Without a tab, substringAfter yields "", so groupName is null: "News\tp2" gives ("News",
        // "p2"), "News" gives ("News", null).
        val groupName = params[2].substringAfter("\t", "").takeIf { it.isNotBlank() }
        val searchQuery = params[3]
        val isMerged = mergedKeysList.size > 1

        if (playlistKey.isBlank()) flowOf(PagingData.empty<Channel>())
        else {
            val repo = AppRepos.channels(vm.getApplication())
            when {
                // Search outranks every category and merge branch; a one-character query falls
                // through to plain listing.
                searchQuery.length >= 2 -> {
                    val fts = ftsPrefixQuery(searchQuery)
                    // If ftsPrefixQuery leaves nothing to match, an empty page is emitted instead
                    // of querying.
                    if (fts.isBlank()) flowOf(PagingData.empty<Channel>())
                    else repo.searchPaged(playlistKey, fts, modeKey)
                }
                // groupName is checked before isMerged, so a category playlist key overrides the
                // merged view.
                groupName != null && (modeKey.isBlank() || modeKey == "Alle" || modeKey == "Favoriten") ->
                    repo.pagerAll(groupName)
                groupName != null ->
                    repo.pagerByGroup(groupName, modeKey)
                isMerged && (modeKey.isBlank() || modeKey == "Alle" || modeKey == "Favoriten") ->
                    repo.pagerAllMerged(mergedKeysList)
                isMerged ->
                    repo.pagerByGroupMerged(mergedKeysList, modeKey)
                modeKey.isBlank() || modeKey == "Alle" || modeKey == "Favoriten" ->
                    repo.pagerAll(playlistKey)
                else ->
                    repo.pagerByGroup(playlistKey, modeKey)
            }
        }
        })
    }
}
