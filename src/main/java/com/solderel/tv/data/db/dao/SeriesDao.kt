/*
 * Exposes Room queries on the series table, filtered to one playlistKey or to a key list for
 * merged browsing. Paging lists sort by title, or by year or rating with title breaking ties.
 * Counts arrive as Flows that Room runs again after each write to the table, while categories,
 * search, first and count are one-shot reads. A playlist is refreshed by deleting its rows and
 * inserting the new list in batches of 5,000, either as one transaction through clearAndInsert or
 * step by step through replacePlaylist.
 */
package com.solderel.tv.data.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.solderel.tv.data.db.entity.SeriesEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesDao {

    /**
     * On a clash over the primary key or a unique index, the stored series row is replaced by the
     * incoming one instead of the insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<SeriesEntity>)

    @Query("DELETE FROM series WHERE playlistKey = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)

    @Query("""
        SELECT * FROM series
        WHERE playlistKey = :playlistKey
        ORDER BY title ASC
    """)
    fun pagingAll(playlistKey: String): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE playlistKey = :playlistKey AND category = :category
        ORDER BY title ASC
    """)
    fun pagingByCategory(playlistKey: String, category: String): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE title LIKE '%' || :query || '%'
          AND playlistKey = :playlistKey
        ORDER BY title ASC
        LIMIT :limit
    """)
    /**
     * Loads at most limit matches into one list instead of paging. The title test is a substring
     * LIKE that ignores case for ASCII letters, and an empty query matches every non-null title.
     */
    suspend fun search(playlistKey: String, query: String, limit: Int = 100): List<SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE title LIKE '%' || :query || '%'
          AND playlistKey = :playlistKey
        ORDER BY title ASC
    """)
    fun pagingSearch(playlistKey: String, query: String): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE title LIKE '%' || :query || '%'
          AND category = :category
          AND playlistKey = :playlistKey
        ORDER BY title ASC
    """)
    fun pagingSearchByCategory(playlistKey: String, query: String, category: String): PagingSource<Int, SeriesEntity>

    /**
     * Newest first by year, with equal years in title order; under DESC, SQLite sorts NULL years
     * after all others.
     */
    @Query("SELECT * FROM series WHERE playlistKey = :playlistKey ORDER BY year DESC, title ASC")
    fun pagingAllByYear(playlistKey: String): PagingSource<Int, SeriesEntity>

    @Query("SELECT * FROM series WHERE playlistKey = :playlistKey ORDER BY rating DESC, title ASC")
    fun pagingAllByRating(playlistKey: String): PagingSource<Int, SeriesEntity>

    @Query("SELECT * FROM series WHERE playlistKey = :playlistKey AND category = :category ORDER BY year DESC, title ASC")
    fun pagingByCategoryByYear(playlistKey: String, category: String): PagingSource<Int, SeriesEntity>

    @Query("SELECT * FROM series WHERE playlistKey = :playlistKey AND category = :category ORDER BY rating DESC, title ASC")
    fun pagingByCategoryByRating(playlistKey: String, category: String): PagingSource<Int, SeriesEntity>

    // Live COUNT(*) totals that follow the stored Room content.
    @Query("SELECT COUNT(*) FROM series WHERE playlistKey = :playlistKey")
    fun countFlow(playlistKey: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM series WHERE playlistKey = :playlistKey AND category = :category")
    fun countByCategoryFlow(playlistKey: String, category: String): Flow<Int>

    /**
     * Uses the same filter as pagingSearch, so the emitted total equals the number of rows that
     * search can page through.
     */
    @Query("SELECT COUNT(*) FROM series WHERE playlistKey = :playlistKey AND title LIKE '%' || :query || '%'")
    fun countSearchFlow(playlistKey: String, query: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM series WHERE playlistKey = :playlistKey AND category = :category AND title LIKE '%' || :query || '%'")
    fun countSearchByCategoryFlow(playlistKey: String, query: String, category: String): Flow<Int>

    @Query("SELECT category as name, COUNT(*) as count FROM series WHERE playlistKey = :playlistKey GROUP BY category ORDER BY category ASC")
    suspend fun categories(playlistKey: String): List<CategoryCount>

    /**
     * The delete and each batch run as separate writes, so collectors of countFlow may see zero or
     * a partial total between them, and if a batch throws, the earlier batches stay stored.
     */
    suspend fun replacePlaylist(playlistKey: String, items: List<SeriesEntity>) {
        clearPlaylist(playlistKey)
        // With 7,500 series this makes two insertAll calls, of 5,000 and 2,500; an empty list only
        // clears the playlist.
        items.chunked(5_000).forEach { insertAll(it) }
    }

    // ── Merged-Content Queries ────────────────────────────────────────────────────────
    // Mirrors the Movies merged block — IN (:keys) variants of the single-playlist queries.

    @Query("SELECT * FROM series WHERE playlistKey IN (:keys) ORDER BY title ASC")
    fun pagingAllMerged(keys: List<String>): PagingSource<Int, SeriesEntity>

    /**
     * Every element of keys becomes its own bound parameter, and matching rows from all listed
     * playlists merge into one title-ordered list.
     */
    @Query("SELECT * FROM series WHERE playlistKey IN (:keys) AND category = :category ORDER BY title ASC")
    fun pagingByCategoryMerged(keys: List<String>, category: String): PagingSource<Int, SeriesEntity>

    @Query("SELECT * FROM series WHERE playlistKey IN (:keys) ORDER BY year DESC, title ASC")
    fun pagingAllByYearMerged(keys: List<String>): PagingSource<Int, SeriesEntity>

    @Query("SELECT * FROM series WHERE playlistKey IN (:keys) ORDER BY rating DESC, title ASC")
    fun pagingAllByRatingMerged(keys: List<String>): PagingSource<Int, SeriesEntity>

    /**
     * Counts rows across all listed playlists together; categoriesPerPlaylist gives the breakdown
     * for each playlist and category.
     */
    @Query("SELECT COUNT(*) FROM series WHERE playlistKey IN (:keys)")
    fun countFlowMerged(keys: List<String>): Flow<Int>

    @Query("SELECT COUNT(*) FROM series WHERE playlistKey IN (:keys) AND category = :category")
    fun countByCategoryFlowMerged(keys: List<String>, category: String): Flow<Int>

    @Query("SELECT category as name, COUNT(*) as count FROM series WHERE playlistKey IN (:keys) GROUP BY category ORDER BY category ASC")
    suspend fun categoriesMerged(keys: List<String>): List<CategoryCount>

    // One row per per-playlist category.
    @Query("SELECT MIN(category) as name, COUNT(*) as count, playlistKey FROM series WHERE playlistKey IN (:keys) GROUP BY playlistKey, category ORDER BY playlistKey ASC, category ASC")
    suspend fun categoriesPerPlaylist(keys: List<String>): List<SeriesCategoryPerPlaylist>

    /**
     * Without ORDER BY, the rows that fill limit are whatever SQLite returns first, not the title
     * order used by the paging queries.
     */
    @Query("SELECT * FROM series WHERE playlistKey = :playlistKey LIMIT :limit")
    suspend fun first(playlistKey: String, limit: Int): List<SeriesEntity>

    @Query("SELECT COUNT(*) FROM series WHERE playlistKey = :playlistKey")
    suspend fun count(playlistKey: String): Int

    @Transaction
    suspend fun clearAndInsert(playlistKey: String, items: List<SeriesEntity>) {
        clearPlaylist(playlistKey)
        items.chunked(5_000).forEach { insertAll(it) }
    }
}
