/*
 * Declares Room queries over the movies table, each scoped by playlistKey to one playlist or, in
 * the merged block, to a list of keys. Reads come in three forms: PagingSource factories for
 * browse and search lists, Flow counts that emit again after writes to the table, and one-shot
 * suspend lookups. Writes go through insertAll, which replacePlaylist and clearAndInsert call in
 * batches after deleting a playlist's rows, so any refresh also invalidates the open lists and
 * counts.
 */
package com.solderel.tv.data.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.solderel.tv.data.db.entity.MovieEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MoviesDao {

    /**
     * If an incoming row collides on the primary key or a unique index, the stored row is replaced
     * instead of the insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MovieEntity>)

    @Query("DELETE FROM movies WHERE playlistKey = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)

    @Query("""
        SELECT * FROM movies
        WHERE playlistKey = :playlistKey
        ORDER BY title ASC
    """)
    fun pagingAll(playlistKey: String): PagingSource<Int, MovieEntity>

    @Query("""
        SELECT * FROM movies
        WHERE playlistKey = :playlistKey AND category = :category
        ORDER BY title ASC
    """)
    fun pagingByCategory(playlistKey: String, category: String): PagingSource<Int, MovieEntity>

    /**
     * The query sits between % wildcards, so it matches anywhere in the title. SQLite LIKE ignores
     * ASCII case, an empty query matches every non-null title, and a % or _ inside the query acts
     * as a wildcard.
     */
    @Query("""
        SELECT * FROM movies
        WHERE title LIKE '%' || :query || '%'
          AND playlistKey = :playlistKey
        ORDER BY title ASC
        LIMIT :limit
    """)
    /**
     * Returns every match in one list, capped at limit, instead of paging.
     */
    suspend fun search(playlistKey: String, query: String, limit: Int = 100): List<MovieEntity>

    @Query("""
        SELECT * FROM movies
        WHERE title LIKE '%' || :query || '%'
          AND playlistKey = :playlistKey
        ORDER BY title ASC
    """)
    fun pagingSearch(playlistKey: String, query: String): PagingSource<Int, MovieEntity>

    @Query("""
        SELECT * FROM movies
        WHERE title LIKE '%' || :query || '%'
          AND category = :category
          AND playlistKey = :playlistKey
        ORDER BY title ASC
    """)
    fun pagingSearchByCategory(playlistKey: String, query: String, category: String): PagingSource<Int, MovieEntity>

    // Browse sort orders — year / rating (title is already covered by pagingAll's default ASC order)
    @Query("SELECT * FROM movies WHERE playlistKey = :playlistKey ORDER BY year DESC, title ASC")
    fun pagingAllByYear(playlistKey: String): PagingSource<Int, MovieEntity>

    /**
     * Equal ratings fall back to title order, which keeps row order fixed between page loads;
     * under DESC, SQLite places NULL ratings last.
     */
    @Query("SELECT * FROM movies WHERE playlistKey = :playlistKey ORDER BY rating DESC, title ASC")
    fun pagingAllByRating(playlistKey: String): PagingSource<Int, MovieEntity>

    @Query("SELECT * FROM movies WHERE playlistKey = :playlistKey AND category = :category ORDER BY year DESC, title ASC")
    fun pagingByCategoryByYear(playlistKey: String, category: String): PagingSource<Int, MovieEntity>

    @Query("SELECT * FROM movies WHERE playlistKey = :playlistKey AND category = :category ORDER BY rating DESC, title ASC")
    fun pagingByCategoryByRating(playlistKey: String, category: String): PagingSource<Int, MovieEntity>

    // Live COUNT(*) totals that follow the stored content.
    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey = :playlistKey")
    fun countFlow(playlistKey: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey = :playlistKey AND category = :category")
    fun countByCategoryFlow(playlistKey: String, category: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey = :playlistKey AND title LIKE '%' || :query || '%'")
    fun countSearchFlow(playlistKey: String, query: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey = :playlistKey AND category = :category AND title LIKE '%' || :query || '%'")
    fun countSearchByCategoryFlow(playlistKey: String, query: String, category: String): Flow<Int>

    @Query("SELECT category as name, COUNT(*) as count FROM movies WHERE playlistKey = :playlistKey GROUP BY category ORDER BY category ASC")
    suspend fun categories(playlistKey: String): List<CategoryCount>

    suspend fun replacePlaylist(playlistKey: String, items: List<MovieEntity>) {
        clearPlaylist(playlistKey)
        // With 12,000 items this gives batches of 5,000, 5,000 and 2,000, so insertAll runs three
        // times; an empty list gives no batches and only the delete runs.
        items.chunked(5_000).forEach { insertAll(it) }
    }

    // ── Merged-Content Queries ────────────────────────────────────────────────────────
    // IN (:keys) variants of the single-playlist queries above.

    @Query("SELECT * FROM movies WHERE playlistKey IN (:keys) ORDER BY title ASC")
    fun pagingAllMerged(keys: List<String>): PagingSource<Int, MovieEntity>

    /**
     * Each key becomes its own bound parameter, and rows from all listed playlists merge into a
     * single title order.
     */
    @Query("SELECT * FROM movies WHERE playlistKey IN (:keys) AND category = :category ORDER BY title ASC")
    fun pagingByCategoryMerged(keys: List<String>, category: String): PagingSource<Int, MovieEntity>

    @Query("SELECT * FROM movies WHERE playlistKey IN (:keys) ORDER BY year DESC, title ASC")
    fun pagingAllByYearMerged(keys: List<String>): PagingSource<Int, MovieEntity>

    @Query("SELECT * FROM movies WHERE playlistKey IN (:keys) ORDER BY rating DESC, title ASC")
    fun pagingAllByRatingMerged(keys: List<String>): PagingSource<Int, MovieEntity>

    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey IN (:keys)")
    fun countFlowMerged(keys: List<String>): Flow<Int>

    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey IN (:keys) AND category = :category")
    fun countByCategoryFlowMerged(keys: List<String>, category: String): Flow<Int>

    @Query("SELECT category as name, COUNT(*) as count FROM movies WHERE playlistKey IN (:keys) GROUP BY category ORDER BY category ASC")
    suspend fun categoriesMerged(keys: List<String>): List<CategoryCount>

    /**
     * Each group holds one playlist and one category, so MIN(category) is simply that category;
     * the result has one count per playlist-category pair, ordered by playlist and then by
     * category.
     */
    @Query("SELECT MIN(category) as name, COUNT(*) as count, playlistKey FROM movies WHERE playlistKey IN (:keys) GROUP BY playlistKey, category ORDER BY playlistKey ASC, category ASC")
    suspend fun categoriesPerPlaylist(keys: List<String>): List<MovieCategoryPerPlaylist>

    @Query("SELECT * FROM movies WHERE playlistKey = :playlistKey LIMIT :limit")
    suspend fun first(playlistKey: String, limit: Int): List<MovieEntity>

    @Query("SELECT COUNT(*) FROM movies WHERE playlistKey = :playlistKey")
    suspend fun count(playlistKey: String): Int

    @Transaction
    suspend fun clearAndInsert(playlistKey: String, items: List<MovieEntity>) {
        clearPlaylist(playlistKey)
        items.chunked(5_000).forEach { insertAll(it) }
    }
}
