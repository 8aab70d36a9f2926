/*
 * Wraps a channels DAO with the queries the TV screens use: paged browsing and search, counts,
 * category lists, merged queries over several playlist keys, batched writes and neighbour lookup
 * by sort order. Reads turn DAO rows into Channel values, either with toChannel or by running each
 * Pager flow through mapPaging. Writes build ChannelEntity rows whose id joins the playlist key,
 * the list position and the channel id. They use that position as the sort order, which the
 * navigation methods later rely on. Batch loading calls clearAndInsertFirstBatch first, then
 * insertBatch with a startIndex that keeps rising.
 */
package com.solderel.tv.data.repo

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.solderel.tv.data.db.dao.CategoryCount
import com.solderel.tv.data.db.dao.CategoryCountWithSource
import com.solderel.tv.data.db.dao.ChannelsDao
import com.solderel.tv.data.db.entity.ChannelEntity
import com.solderel.tv.data.db.ftsPrefixQuery
import com.solderel.tv.data.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class ChannelsRepository(private val dao: ChannelsDao) {

    /** Paging config for browsing channels. */
    private val pagingConfig = PagingConfig(
        pageSize = 100,
        prefetchDistance = 50,
        enablePlaceholders = false,
        initialLoadSize = 200,
        maxSize = 400
    )

    /** Paging config for search; same values as pagingConfig. */
    private val searchPagingConfig = PagingConfig(
        pageSize = 100,
        prefetchDistance = 50,
        enablePlaceholders = false,
        initialLoadSize = 200,
        maxSize = 400
    )

    /**
     * Pager calls the factory lambda each time it needs a new PagingSource, so every source runs
     * the same DAO query for the same key.
     */
    fun pagerAll(playlistKey: String): Flow<PagingData<Channel>> =
        mapPaging(Pager(pagingConfig) { dao.pagingAll(playlistKey) }.flow)

    fun pagerByGroup(playlistKey: String, group: String): Flow<PagingData<Channel>> =
        mapPaging(Pager(pagingConfig) { dao.pagingByGroup(playlistKey, group) }.flow)

    suspend fun search(playlistKey: String, query: String, limit: Int = 100): List<Channel> {
        // A blank query returns an empty list without querying the database.
        if (query.isBlank()) return emptyList()
        return dao.search(playlistKey, query, limit).map { it.toChannel() }
    }

    /** Einzelne Playlist: Kategorien inkl. Anzahl. */
    suspend fun categories(playlistKey: String): List<CategoryCount> =
        dao.categories(playlistKey)

    // ---- Merged over multiple playlists ----

    suspend fun categoriesMerged(keys: List<String>): List<CategoryCount> =
        dao.categoriesMerged(keys)

    suspend fun channelsInGroupMerged(keys: List<String>, group: String, limit: Int = 20000): List<Channel> =
        dao.listByGroupMerged(keys, group, limit).map { it.toChannel() }

    suspend fun countMerged(keys: List<String>): Int = dao.countMerged(keys)

    /** Kategorien mehrerer Playlists, pro Quelle. */
    suspend fun categoriesPerPlaylist(keys: List<String>): List<CategoryCountWithSource> =
        dao.categoriesPerPlaylist(keys)

    fun pagerAllMerged(keys: List<String>): Flow<PagingData<Channel>> =
        mapPaging(Pager(pagingConfig) { dao.pagingAllMerged(keys) }.flow)

    fun pagerByGroupMerged(keys: List<String>, group: String): Flow<PagingData<Channel>> =
        mapPaging(Pager(pagingConfig) { dao.pagingByGroupMerged(keys, group) }.flow)

    suspend fun count(playlistKey: String): Int = dao.count(playlistKey)

    /** Gesamtanzahl der Kanäle für die Playlist bzw. die gewählte Kategorie. */
    fun totalCount(playlistKey: String, group: String): Flow<Int> {
        if (playlistKey.isBlank()) return flowOf(0)
        // A blank group and the "Alle" group both mean no category filter, so the whole playlist
        // is counted.
        val count = if (group.isNotBlank() && group != "Alle") {
            dao.countByGroupFlow(playlistKey, group)
        } else {
            dao.countFlow(playlistKey)
        }
        return count
    }

    /**
     * Gesamtanzahl der Kanäle für die aktuelle Ansicht: unterstützt Kategorie und Suche. Die Suche
     * zählt mit demselben Muster wie die Liste ([ftsPrefixQuery]), "sport hd" also wie "sport%hd".
     */
    fun totalCount(playlistKey: String, group: String, query: String): Flow<Int> {
        if (playlistKey.isBlank()) return flowOf(0)
        val searchQuery = query.trim()
        // A query shorter than two characters after trimming counts as no search, so " a " is not
        // searched and the count falls back to the category rules below.
        return if (searchQuery.length >= 2) {
            // While searching, "Favoriten" is counted over the whole playlist, the same as "Alle".
            if (group.isNotBlank() && group != "Alle" && group != "Favoriten") {
                dao.countSearchByGroupFlow(playlistKey, ftsPrefixQuery(searchQuery), group)
            } else {
                dao.countSearchFlow(playlistKey, ftsPrefixQuery(searchQuery))
            }
        } else {
            when {
                group.isNotBlank() && group != "Alle" && group != "Favoriten" ->
                    dao.countByGroupFlow(playlistKey, group)
                // Without a search, "Favoriten" is given a fixed count of 0 and the DAO is not
                // asked.
                group == "Favoriten" -> flowOf(0)
                else -> dao.countFlow(playlistKey)
            }
        }
    }

    /** Paginated search with optional [group] filter (category). */
    fun searchPaged(playlistKey: String, query: String, group: String? = null): Flow<PagingData<Channel>> {
        // A blank query yields empty paging data and no Pager is built.
        if (query.isBlank()) return flowOf(PagingData.empty())
        return mapPaging(Pager(searchPagingConfig) {
            // This group rule matches the search branch of totalCount: "Alle", "Favoriten", null
            // and blank all search the whole playlist.
            if (!group.isNullOrBlank() && group != "Alle" && group != "Favoriten") {
                dao.pagingSearchByGroup(playlistKey, query, group)
            } else {
                dao.pagingSearch(playlistKey, query)
            }
        }.flow)
    }

    // ---- Write operations ----

    suspend fun replacePlaylist(playlistKey: String, channels: List<Channel>) {
        // The list position goes into the id so that a channel id that appears twice still gets
        // two distinct rows. For example, key "p1" with a third channel whose id is "x" gives id
        // "p1|2|x" and sort order 2.
        val entities = channels.mapIndexed { i, ch ->
            ChannelEntity(
                "$playlistKey|$i|${ch.id}", playlistKey, ch.id, ch.name, ch.url,
                ch.logo, ch.group, ch.epgId, i
            )
        }
        dao.replacePlaylist(playlistKey, entities)
    }

    suspend fun clearPlaylist(playlistKey: String) {
        dao.clearPlaylist(playlistKey)
    }

    /**
     * An empty batch returns before any DAO call.
     */
    suspend fun insertBatch(playlistKey: String, channels: List<Channel>, startIndex: Int) {
        if (channels.isEmpty()) return
        // startIndex carries numbering on from earlier batches. For example, a second batch of 500
        // with startIndex 500 gets sort orders 500 to 999, so ids stay unique and the order stays
        // continuous. Reusing a startIndex would produce the same ids again.
        val entities = channels.mapIndexed { i, ch ->
            val index = startIndex + i
            ChannelEntity(
                "$playlistKey|$index|${ch.id}", playlistKey, ch.id, ch.name, ch.url,
                ch.logo, ch.group, ch.epgId, index
            )
        }
        dao.insertAll(entities)
    }

    /** Clears channels for key and inserts the first batch. */
    suspend fun clearAndInsertFirstBatch(playlistKey: String, channels: List<Channel>, startIndex: Int) {
        // There is no empty check here, unlike insertBatch, so an empty list still reaches
        // clearAndInsert.
        val entities = channels.mapIndexed { i, ch ->
            val index = startIndex + i
            ChannelEntity(
                "$playlistKey|$index|${ch.id}", playlistKey, ch.id, ch.name, ch.url,
                ch.logo, ch.group, ch.epgId, index
            )
        }
        dao.clearAndInsert(playlistKey, entities)
    }

    /** Fetch first N channels for a playlist key. */
    suspend fun first(playlistKey: String, limit: Int): List<Channel> =
        dao.first(playlistKey, limit).map { it.toChannel() }

    /** Load all channels in a group, up to [limit]. */
    suspend fun channelsInGroup(playlistKey: String, group: String, limit: Int = 20000): List<Channel> {
        // A blank key or group returns an empty list without a DAO call.
        if (playlistKey.isBlank() || group.isBlank()) return emptyList()
        return dao.listByGroup(playlistKey, group, limit).map { it.toChannel() }
    }

    // ---- Ring navigation (based on DB sort order) ----

    suspend fun nextChannel(key: String, sortOrder: Int): Channel? =
        dao.nextChannel(key, sortOrder)?.toChannel()

    suspend fun prevChannel(key: String, sortOrder: Int): Channel? =
        dao.prevChannel(key, sortOrder)?.toChannel()

    suspend fun firstChannel(key: String): Channel? =
        dao.firstChannel(key)?.toChannel()

    suspend fun lastChannel(key: String): Channel? =
        dao.lastChannel(key)?.toChannel()
}
