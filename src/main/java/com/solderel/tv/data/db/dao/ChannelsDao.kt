/*
 * Room queries on the channels table, each scoped by one playlistKey or, in the merged variants,
 * by a list of keys, and ordered by sortOrder. Paged lists use PagingSource and their totals use
 * Flow<Int> with the same filter, and Room re-runs both when the table changes. The suspend
 * variants return capped lists, and grouped counts come back as CategoryCount or
 * CategoryCountWithSource rows. Writes clear a playlist with clearPlaylist and then call insertAll
 * in 5,000-row chunks.
 */
package com.solderel.tv.data.db.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.solderel.tv.data.db.entity.ChannelEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelsDao {

    // ---------- PAGING 3 ----------

    @Query("SELECT * FROM channels WHERE playlistKey = :playlistKey ORDER BY sortOrder")
    fun pagingAll(playlistKey: String): PagingSource<Int, ChannelEntity>

    @Query("SELECT * FROM channels WHERE playlistKey = :playlistKey AND groupKey = :group ORDER BY sortOrder")
    fun pagingByGroup(playlistKey: String, group: String): PagingSource<Int, ChannelEntity>

    /**
     * Matches the text anywhere in the name or the groupKey. SQLite LIKE ignores ASCII case, and a
     * % or _ in the query acts as a wildcard. An empty query builds '%%', which matches any
     * non-null value, so the whole playlist comes back.
     */
    @Query(
        "SELECT * FROM channels WHERE playlistKey = :playlistKey " +
        "AND (name LIKE '%' || :query || '%' OR groupKey LIKE '%' || :query || '%') " +
        "ORDER BY sortOrder"
    )
    fun pagingSearch(playlistKey: String, query: String): PagingSource<Int, ChannelEntity>

    @Query(
        "SELECT * FROM channels WHERE playlistKey = :playlistKey AND groupKey = :group " +
        "AND (name LIKE '%' || :query || '%') " +
        "ORDER BY sortOrder"
    )
    /**
     * groupKey is already fixed to :group, so only the name is matched. Here query comes before
     * group, and Room binds them by name, not by position.
     */
    fun pagingSearchByGroup(playlistKey: String, query: String, group: String): PagingSource<Int, ChannelEntity>

    // ---------- ČISTÉ SUSPEND / FLOW ----------

    @Query("SELECT groupKey AS name, COUNT(*) AS count FROM channels WHERE playlistKey = :playlistKey GROUP BY groupKey ORDER BY groupKey")
    suspend fun categories(playlistKey: String): List<CategoryCount>

    /**
     * Same rows as pagingByGroup, loaded in one go; the default of 20,000 caps the list for one
     * group.
     */
    @Query("SELECT * FROM channels WHERE playlistKey = :playlistKey AND groupKey = :group ORDER BY sortOrder LIMIT :limit")
    suspend fun listByGroup(playlistKey: String, group: String, limit: Int = 20_000): List<ChannelEntity>

    @Query(
        "SELECT * FROM channels WHERE playlistKey = :playlistKey " +
        "AND (name LIKE '%' || :query || '%' OR groupKey LIKE '%' || :query || '%') " +
        "ORDER BY sortOrder LIMIT :limit"
    )
    suspend fun search(playlistKey: String, query: String, limit: Int = 100): List<ChannelEntity>

    /**
     * Room re-runs the query whenever the channels table changes, for any playlist, so a collector
     * can get the same number twice.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE playlistKey = :playlistKey")
    fun countFlow(playlistKey: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE playlistKey = :playlistKey AND groupKey = :group")
    fun countByGroupFlow(playlistKey: String, group: String): Flow<Int>

    /**
     * Uses the same filter as pagingSearchByGroup, so the total agrees with the paged list.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE playlistKey = :playlistKey AND groupKey = :group AND (name LIKE '%' || :query || '%')")
    fun countSearchByGroupFlow(playlistKey: String, query: String, group: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE playlistKey = :playlistKey AND (name LIKE '%' || :query || '%' OR groupKey LIKE '%' || :query || '%')")
    fun countSearchFlow(playlistKey: String, query: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM channels WHERE playlistKey = :playlistKey")
    suspend fun count(playlistKey: String): Int

    @Query("DELETE FROM channels WHERE playlistKey = :playlistKey")
    suspend fun clearPlaylist(playlistKey: String)

    /**
     * A row whose key collides with a stored one replaces it instead of failing the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ChannelEntity>)

    /**
     * An empty items list just clears the playlist, since chunked yields no chunks and insertAll
     * is never called.
     */
    suspend fun replacePlaylist(playlistKey: String, items: List<ChannelEntity>) {
        clearPlaylist(playlistKey)
        // Chunking bounds each insert: 12,000 items give insert calls of 5,000, 5,000 and 2,000
        // rows.
        items.chunked(5_000).forEach { insertAll(it) }
    }

    /**
     * Atomic full refresh: clears the whole playlist and inserts the fresh
     * parse in a single Room transaction. If the insert fails the delete is
     * rolled back too, so a partial load can never wipe the working catalog.
     */
    @Transaction
    suspend fun clearAndInsert(playlistKey: String, items: List<ChannelEntity>) {
        // Clearing first drops channels that are missing from the new parse; REPLACE on insert
        // alone would keep them.
        clearPlaylist(playlistKey)
        items.chunked(5_000).forEach { insertAll(it) }
    }

    // ---------- ZAPOVANIE (zoradené podľa prítomnej sortOrder) ----------

    @Query("SELECT * FROM channels WHERE playlistKey = :key AND sortOrder > :sortOrder ORDER BY sortOrder ASC LIMIT 1")
    suspend fun nextChannel(key: String, sortOrder: Int): ChannelEntity?

    @Query("SELECT * FROM channels WHERE playlistKey = :key AND sortOrder < :sortOrder ORDER BY sortOrder DESC LIMIT 1")
    suspend fun prevChannel(key: String, sortOrder: Int): ChannelEntity?

    @Query("SELECT * FROM channels WHERE playlistKey = :key ORDER BY sortOrder ASC LIMIT 1")
    suspend fun firstChannel(key: String): ChannelEntity?

    @Query("SELECT * FROM channels WHERE playlistKey = :key ORDER BY sortOrder DESC LIMIT 1")
    suspend fun lastChannel(key: String): ChannelEntity?

    // ---------- MERGED ----------

    @Query("SELECT * FROM channels WHERE playlistKey IN (:keys) ORDER BY sortOrder")
    fun pagingAllMerged(keys: List<String>): PagingSource<Int, ChannelEntity>

    /**
     * Rows from several playlists interleave by sortOrder alone, and equal values from different
     * playlists have no defined order.
     */
    @Query("SELECT * FROM channels WHERE playlistKey IN (:keys) AND groupKey = :group ORDER BY sortOrder")
    fun pagingByGroupMerged(keys: List<String>, group: String): PagingSource<Int, ChannelEntity>

    /**
     * Groups by groupKey only, so the same name in two playlists merges: News with 3 in A and 4 in
     * B gives one row, News 7.
     */
    @Query("SELECT groupKey AS name, COUNT(*) AS count FROM channels WHERE playlistKey IN (:keys) GROUP BY groupKey ORDER BY groupKey")
    suspend fun categoriesMerged(keys: List<String>): List<CategoryCount>

    /**
     * The limit covers the combined result, not each playlist.
     */
    @Query("SELECT * FROM channels WHERE playlistKey IN (:keys) AND groupKey = :group ORDER BY sortOrder LIMIT :limit")
    suspend fun listByGroupMerged(keys: List<String>, group: String, limit: Int = 20_000): List<ChannelEntity>

    // ---------- MERGED count ----------

    @Query("SELECT COUNT(*) FROM channels WHERE playlistKey IN (:keys)")
    suspend fun countMerged(keys: List<String>): Int

    // ---------- Per-playlist category lookups ----------

    @Query("SELECT groupKey AS name, COUNT(*) AS count, playlistKey FROM channels WHERE playlistKey IN (:keys) GROUP BY groupKey, playlistKey ORDER BY groupKey")
    suspend fun categoriesPerPlaylist(keys: List<String>): List<CategoryCountWithSource>

    /**
     * limit has no default; 0 returns nothing, and in SQLite a negative value removes the cap.
     */
    @Query("SELECT * FROM channels WHERE playlistKey = :playlistKey ORDER BY sortOrder LIMIT :limit")
    suspend fun first(playlistKey: String, limit: Int): List<ChannelEntity>
}
