/*
 * Full-text index over channel names and group keys, drawing its content from the channels table
 * and tokenized with unicode61.
 */
package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

@Fts4(
    contentEntity = ChannelEntity::class,
    tokenizer = FtsOptions.TOKENIZER_UNICODE61,
)
@Entity(tableName = "channels_fts")
data class ChannelFtsEntity(
    val name: String,
    @ColumnInfo(name = "groupKey") val groupName: String?,
)
