/*
 * One row links an alias key to a channel id under one EPG key.
 */
package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * At most one row may exist for each pair of epgKey and aliasKey.
 */
@Entity(
    tableName = "epg_aliases",
    indices = [Index(value = ["epgKey", "aliasKey"], unique = true)],
)
data class EpgAliasEntity(
    @PrimaryKey val rowKey: String,
    val epgKey: String,
    val aliasKey: String,
    @ColumnInfo(name = "channelId") val cid: String,
)
