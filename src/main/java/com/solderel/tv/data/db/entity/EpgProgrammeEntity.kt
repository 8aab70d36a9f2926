/*
 * One programme per row for an EPG key and channel, with start and end kept both as milliseconds
 * and as raw strings.
 */
package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes cover lookups by epgKey, channelId and startMs, and by startMs then endMs.
 */
@Entity(
    tableName = "epg_programmes",
    indices = [
        Index(value = ["epgKey", "channelId", "startMs"]),
        Index(value = ["startMs", "endMs"]),
    ],
)
data class EpgProgrammeEntity(
    @PrimaryKey val rowKey: String,
    val epgKey: String,
    @ColumnInfo(name = "channelId") val cid: String,
    val startMs: Long,
    val endMs: Long,
    val startRaw: String,
    val endRaw: String,
    val title: String,
    val description: String?,
)
