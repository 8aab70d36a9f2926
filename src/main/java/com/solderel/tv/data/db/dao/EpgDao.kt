/*
 * Room access to the guide tables, all keyed by epgKey: programmes, alias-to-channel mappings and
 * a meta row that holds the fetch time. resolveCid turns an alias key into the channelId that
 * nowNext reads programmes for. replaceAll swaps one guide's data in a single transaction and
 * stamps lastFetched last.
 */
package com.solderel.tv.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.solderel.tv.data.db.entity.EpgAliasEntity
import com.solderel.tv.data.db.entity.EpgMetaEntity
import com.solderel.tv.data.db.entity.EpgProgrammeEntity

@Dao
interface EpgDao {

    /**
     * Keeps programmes that end after now, earliest start first. With now at 1000, shows running
     * 500–1200 and 1200–1800 both return, and the first is on air; a show ending at exactly 1000
     * is left out.
     */
    @Query(
        "SELECT * FROM epg_programmes WHERE epgKey = :epgKey AND channelId = :cid " +
        "AND endMs > :nowMs ORDER BY startMs LIMIT :limit"
    )
    suspend fun nowNext(epgKey: String, cid: String, nowMs: Long, limit: Int = 4): List<EpgProgrammeEntity>

    @Query("SELECT COUNT(*) FROM epg_programmes WHERE epgKey = :epgKey")
    suspend fun count(epgKey: String): Int

    /**
     * Returns null for an unknown alias; when several rows match, LIMIT 1 picks one in no defined
     * order.
     */
    @Query("SELECT channelId FROM epg_aliases WHERE epgKey = :epgKey AND aliasKey = :aliasKey LIMIT 1")
    suspend fun resolveCid(epgKey: String, aliasKey: String): String?

    @Query("DELETE FROM epg_programmes WHERE epgKey = :epgKey")
    suspend fun clearProgrammes(epgKey: String)

    @Query("DELETE FROM epg_aliases WHERE epgKey = :epgKey")
    suspend fun clearAliases(epgKey: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProgrammes(items: List<EpgProgrammeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAliases(items: List<EpgAliasEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setMeta(meta: EpgMetaEntity)

    @Query("SELECT lastFetched FROM epg_meta WHERE epgKey = :epgKey")
    suspend fun lastFetched(epgKey: String): Long?

    @Transaction
    suspend fun replaceAll(epgKey: String, programmes: List<EpgProgrammeEntity>, aliases: List<EpgAliasEntity>, fetchedMs: Long) {
        // Both tables are cleared before inserting, so none of the old guide survives, and a
        // failure rolls all of it back.
        clearProgrammes(epgKey)
        clearAliases(epgKey)
        programmes.chunked(5_000).forEach { insertProgrammes(it) }
        aliases.chunked(5_000).forEach { insertAliases(it) }
        setMeta(EpgMetaEntity(epgKey, fetchedMs))
    }
}
