/*
 * Gives the UI paged, counted and searched series lists for one playlist or several, and writes a
 * playlist's series into the database. Each paged method wraps a DAO paging source in a Pager with
 * the shared config, then maps entities to SeriesItem through mapPaging. Count and search methods
 * choose a DAO query based on whether a category filter and a query are present. The write methods
 * turn SeriesItems into SeriesEntity rows whose rowKey joins playlist key, position and series id,
 * and whose sortOrder keeps the list position. In batched writes, positions stay unique and
 * continuous only if each startIndex follows on from the end of the previous batch.
 */
package com.solderel.tv.data.repo

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.solderel.tv.data.db.dao.CategoryCount
import com.solderel.tv.data.db.dao.SeriesCategoryPerPlaylist
import com.solderel.tv.data.db.dao.SeriesDao
import com.solderel.tv.data.db.entity.SeriesEntity
import com.solderel.tv.screens.series.SeriesItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class SeriesRepository(private val dao: SeriesDao) {

    /**
     * Every Pager here shares this config. The first load fetches 120 rows, later pages fetch 60,
     * and a new load starts 30 rows before the edge. At most 300 rows are held before older pages
     * are dropped. With placeholders off, rows that are not yet loaded do not count toward the
     * list size.
     */
    private val pagingConfig = PagingConfig(
        pageSize           = 60,
        prefetchDistance   = 30,
        enablePlaceholders = false,
        initialLoadSize    = 120,
        maxSize            = 300
    )

    // ── Single-playlist paging ────────────────────────────────────────────────

    fun pagerAll(playlistKey: String) = Pager(pagingConfig) { dao.pagingAll(playlistKey) }
        .flow.mapPaging()
    /**
     * The rating and year variants differ only in the DAO source they wrap, so the sort order
     * itself is set by the DAO query.
     */
    fun pagerAllByRating(playlistKey: String) = Pager(pagingConfig) { dao.pagingAllByRating(playlistKey) }
        .flow.mapPaging()
    fun pagerAllByYear(playlistKey: String) = Pager(pagingConfig) { dao.pagingAllByYear(playlistKey) }
        .flow.mapPaging()
    fun pagerByCategory(playlistKey: String, category: String) =
        Pager(pagingConfig) { dao.pagingByCategory(playlistKey, category) }
        .flow.mapPaging()
    fun pagerByCategoryByRating(playlistKey: String, category: String) =
        Pager(pagingConfig) { dao.pagingByCategoryByRating(playlistKey, category) }
        .flow.mapPaging()
    fun pagerByCategoryByYear(playlistKey: String, category: String) =
        Pager(pagingConfig) { dao.pagingByCategoryByYear(playlistKey, category) }
        .flow.mapPaging()

    // ── Merged (multi-playlist) paging ────────────────────────────────────────

    fun pagerAllMerged(keys: List<String>) = Pager(pagingConfig) { dao.pagingAllMerged(keys) }
        .flow.mapPaging()
    /**
     * Merged variants pass the whole key list to one DAO query, so a single stream covers all the
     * given playlists.
     */
    fun pagerAllByRatingMerged(keys: List<String>) = Pager(pagingConfig) { dao.pagingAllByRatingMerged(keys) }
        .flow.mapPaging()
    fun pagerAllByYearMerged(keys: List<String>) = Pager(pagingConfig) { dao.pagingAllByYearMerged(keys) }
        .flow.mapPaging()
    fun pagerByCategoryMerged(keys: List<String>, category: String) =
        Pager(pagingConfig) { dao.pagingByCategoryMerged(keys, category) }
        .flow.mapPaging()

    /** Reactive total count for merged keys. */
    fun totalCountMerged(keys: List<String>, category: String): Flow<Int> =
        if (category.isBlank() || category == "Alle") dao.countFlowMerged(keys)
        else dao.countByCategoryFlowMerged(keys, category)

    // ── Search paging ─────────────────────────────────────────────────────────

    /**
     * Paginiertes Suchergebnis.
     * [category] = null, leer, "Alle" oder "Favoriten" → keine Kategorie-Filterung.
     * Alle anderen Werte → nach Kategorie eingeschränkt.
     */
    fun searchPaged(playlistKey: String, query: String, category: String? = null): Flow<PagingData<SeriesItem>> {
        // A blank query, such as "  ", yields an empty page stream without ever touching the DAO.
        if (query.isBlank()) return flowOf(PagingData.empty())
        // "Favoriten" counts as no filter here, so a search with that category returns matches
        // from the whole playlist.
        val pager = if (!category.isNullOrBlank() && category != "Alle" && category != "Favoriten") {
            Pager(pagingConfig) { dao.pagingSearchByCategory(playlistKey, query, category) }
        } else {
            Pager(pagingConfig) { dao.pagingSearch(playlistKey, query) }
        }
        return pager.flow.mapPaging()
    }

    /**
     * One-shot search that returns at most limit rows, 100 by default, already converted to items.
     */
    suspend fun search(playlistKey: String, query: String, limit: Int = 100): List<SeriesItem> {
        if (query.isBlank()) return emptyList()
        return dao.search(playlistKey, query, limit).map { it.toItem() }
    }

    // ── Categories ────────────────────────────────────────────────────────────

    suspend fun categories(playlistKey: String): List<CategoryCount> = dao.categories(playlistKey)
    suspend fun categoriesMerged(keys: List<String>): List<CategoryCount> = dao.categoriesMerged(keys)
    suspend fun categoriesPerPlaylist(keys: List<String>): List<SeriesCategoryPerPlaylist> =
        dao.categoriesPerPlaylist(keys)

    // ── Counts ────────────────────────────────────────────────────────────────

    suspend fun count(playlistKey: String): Int = dao.count(playlistKey)

    /**
     * Reactive count that picks its query the same way as the paged screens, so the shown total
     * follows database changes.
     */
    fun totalCount(playlistKey: String, category: String, query: String = ""): Flow<Int> {
        // A blank playlist key gives a constant 0 and no DAO query.
        if (playlistKey.isBlank()) return flowOf(0)
        val q = query.trim()
        return when {
            // Only a trimmed query of two or more characters counts as a search. For example, " a
            // " becomes "a" and falls through to the plain category counts below.
            q.length >= 2 -> when {
                category.isBlank() || category == "Alle" || category == "Favoriten" ->
                    dao.countSearchFlow(playlistKey, q)
                else ->
                    dao.countSearchByCategoryFlow(playlistKey, q, category)
            }
            // A blank category or "Alle" counts the whole playlist.
            category.isBlank() || category == "Alle" -> dao.countFlow(playlistKey)
            // Without a search, "Favoriten" yields a constant 0. During a search it counts matches
            // across the whole playlist instead.
            category == "Favoriten" -> flowOf(0)
            else -> dao.countByCategoryFlow(playlistKey, category)
        }
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    suspend fun replacePlaylist(playlistKey: String, items: List<SeriesItem>) {
        // The index in rowKey keeps keys distinct when the same series id appears twice. For
        // example, playlist "p", index 3 and id 42 give "p|3|42". A blank category is stored as
        // null, and toItem turns it back into "".
        dao.replacePlaylist(playlistKey, items.mapIndexed { index, item ->
            SeriesEntity(
                rowKey       = "$playlistKey|$index|${item.id}",
                playlistKey  = playlistKey,
                seriesId     = item.id,
                name         = item.name,
                poster       = item.poster,
                rating       = item.rating,
                year         = item.year,
                category     = item.category.ifBlank { null },
                categoryId   = item.categoryId,
                sortOrder    = index,
            )
        })
    }

    suspend fun clearPlaylist(playlistKey: String) = dao.clearPlaylist(playlistKey)

    /**
     * Appends one batch, numbering rows from startIndex. With startIndex 120, the first item gets
     * sortOrder 120 and rowKey "p|120|<id>".
     */
    suspend fun insertBatch(playlistKey: String, items: List<SeriesItem>, startIndex: Int) {
        // An empty batch returns here, so the DAO is not called at all.
        if (items.isEmpty()) return
        dao.insertAll(items.mapIndexed { i, item ->
            SeriesEntity(
                rowKey      = "$playlistKey|${startIndex + i}|${item.id}",
                playlistKey = playlistKey,
                seriesId    = item.id,
                name        = item.name,
                poster      = item.poster,
                rating      = item.rating,
                year        = item.year,
                category    = item.category.ifBlank { null },
                categoryId  = item.categoryId,
                sortOrder   = startIndex + i,
            )
        })
    }

    /**
     * Clearing and inserting are one DAO call. Unlike insertBatch, this does not return early on
     * an empty list, so the DAO gets called even with no rows.
     */
    suspend fun clearAndInsertFirstBatch(playlistKey: String, items: List<SeriesItem>, startIndex: Int) {
        dao.clearAndInsert(playlistKey, items.mapIndexed { i, item ->
            SeriesEntity(
                rowKey      = "$playlistKey|${startIndex + i}|${item.id}",
                playlistKey = playlistKey,
                seriesId    = item.id,
                name        = item.name,
                poster      = item.poster,
                rating      = item.rating,
                year        = item.year,
                category    = item.category.ifBlank { null },
                categoryId  = item.categoryId,
                sortOrder   = startIndex + i,
            )
        })
    }

    /**
     * Returns up to limit rows as items, in the order the DAO query gives.
     */
    suspend fun first(playlistKey: String, limit: Int): List<SeriesItem> =
        dao.first(playlistKey, limit).map { it.toItem() }
}
