package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A channel id may recur within one playlist (the row key tells the rows apart) and across playlists.
 */
@Entity(
    tableName = "channels",
    indices = [Index(value = ["playlistKey", "channelId"])],
)
data class ChannelEntity(
    @PrimaryKey val rowKey: String,
    val playlistKey: String,
    val channelId: String,
    val name: String,
    val url: String,
    val logo: String?,
    @ColumnInfo(name = "groupKey") val groupName: String?,
    val epgId: String?,
    val sortOrder: Int,
)
