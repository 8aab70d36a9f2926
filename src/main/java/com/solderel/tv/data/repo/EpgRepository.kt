package com.solderel.tv.data.repo

import com.solderel.tv.data.db.dao.EpgDao
import com.solderel.tv.data.db.entity.EpgAliasEntity
import com.solderel.tv.data.db.entity.EpgMetaEntity
import com.solderel.tv.data.db.entity.EpgProgrammeEntity
import com.solderel.tv.data.model.EpgEntry

/**
 * Thin repository over [EpgDao].
 *
 * [replaceAll] hands the whole dataset for a key to [EpgDao.replaceAll] in one call.
 * [clearAll] remains for callers that only want to wipe the EPG.
 */
class EpgRepository(private val dao: EpgDao) {

    /** True if a snapshot for [epgKey] was persisted within [ttlMs] and has rows. */
    suspend fun isFresh(epgKey: String, ttlMs: Long): Boolean {
        val last = dao.lastFetched(epgKey) ?: return false
        // Elapsed time equal to ttlMs already counts as stale, so with a ttlMs of 3600000 a
        // snapshot exactly one hour old is refetched.
        if (System.currentTimeMillis() - last >= ttlMs) return false
        // Ensure we actually have rows so a meta row without data reports not-fresh.
        return dao.count(epgKey) > 0
    }

    /** Number of cached programme rows for [epgKey]. */
    suspend fun count(epgKey: String): Int = dao.count(epgKey)

    /** True when at least one row is cached for [epgKey]. */
    suspend fun hasAnyData(epgKey: String): Boolean = dao.count(epgKey) > 0

    /**
     * Replace the entire [epgKey] dataset with [programmes] + [aliases] and stamp
     * [fetchedMs], via [EpgDao.replaceAll].
     */
    suspend fun replaceAll(
        epgKey: String,
        programmes: List<EpgProgrammeEntity>,
        aliases: List<EpgAliasEntity>,
        fetchedMs: Long
    ) = dao.replaceAll(epgKey, programmes, aliases, fetchedMs)

    /** Clear all data (programmes + aliases) for [epgKey]. */
    suspend fun clearAll(epgKey: String) {
        // The meta row is left in place, so isFresh still reports false afterwards because the row
        // count drops to zero.
        dao.clearProgrammes(epgKey)
        dao.clearAliases(epgKey)
    }

    /**
     * Chunked ingestion: the caller inserts programmes/aliases in chunks here,
     * then commits once via [finalizeWrite]. Empty chunks are skipped.
     */
    suspend fun appendProgrammes(chunk: List<EpgProgrammeEntity>) {
        if (chunk.isNotEmpty()) dao.insertProgrammes(chunk)
    }

    /** See [appendProgrammes]. */
    suspend fun appendAliases(chunk: List<EpgAliasEntity>) {
        if (chunk.isNotEmpty()) dao.insertAliases(chunk)
    }

    /**
     * Commit a chunked ingestion by stamping the meta `fetchedMs` for [epgKey].
     * Data rows were already inserted via [appendProgrammes]/[appendAliases].
     */
    suspend fun finalizeWrite(epgKey: String, fetchedMs: Long) {
        // Only the stamp is written here, so isFresh reports fresh only if earlier appends stored
        // at least one programme row.
        dao.setMeta(EpgMetaEntity(epgKey, fetchedMs))
    }

    /**
     * Resolve [idKey] (preferred) or [nameKey] (fallback) to a cid, then
     * return the current and upcoming entries for that channel.
     * Returns null when the channel has no EPG coverage for [epgKey].
     */
    suspend fun nowNext(epgKey: String, idKey: String?, nameKey: String?): List<EpgEntry>? {
        // idKey wins only when it is non-blank and resolves to a cid; a blank or unresolved idKey
        // falls back to nameKey, and blank keys never reach the DAO.
        val cid = (idKey?.takeIf { it.isNotBlank() }?.let { dao.resolveCid(epgKey, it) })
            ?: nameKey?.takeIf { it.isNotBlank() }?.let { dao.resolveCid(epgKey, it) }
            ?: return null
        val rows = dao.nowNext(epgKey, cid, System.currentTimeMillis())
        // A resolved channel with no current rows is reported as null, the same as no coverage.
        if (rows.isEmpty()) return null
        return rows.map { it.toEpgEntry() }
    }
}
