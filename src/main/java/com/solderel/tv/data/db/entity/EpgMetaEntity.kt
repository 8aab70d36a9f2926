/*
 * Keeps one row per EPG key with its last fetch time, stored in the lastFetched column.
 */
package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "epg_meta")
data class EpgMetaEntity(
    @PrimaryKey val epgKey: String,
    @ColumnInfo(name = "lastFetched") val lastFetchedMs: Long,
)
