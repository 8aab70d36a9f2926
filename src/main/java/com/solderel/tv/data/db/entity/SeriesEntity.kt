/*
 * Room entity for the series table, one row per series keyed by row_key, with playlistKey indexed
 * for per-playlist lookups.
 */
package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "series",
    indices = [Index("playlistKey"), Index("row_key")]
)
/**
 * The name property is stored in the title column.
 */
data class SeriesEntity(
    @PrimaryKey @ColumnInfo(name = "row_key") val rowKey: String,
    val playlistKey: String,
    val seriesId: String,
    @ColumnInfo(name = "title") val name: String,
    val poster: String?,
    val rating: String?,
    val year: String?,
    val category: String?,
    val categoryId: String?,
    val sortOrder: Int
)
