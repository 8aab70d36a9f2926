/*
 * Room entity for the movies table: one row per movie, keyed by the unique row_key, with rows
 * grouped by playlistKey and ordered within it by sortOrder.
 */
package com.solderel.tv.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The playlistKey index lets queries filtered on that column use an index lookup instead of
 * scanning the whole table.
 */
@Entity(
    tableName = "movies",
    indices = [Index("playlistKey"), Index("row_key")]
)
/**
 * The name property is stored in a column called title, so raw SQL must refer to title.
 */
data class MovieEntity(
    @PrimaryKey @ColumnInfo(name = "row_key") val rowKey: String,
    val playlistKey: String,
    val movieId: String,
    @ColumnInfo(name = "title") val name: String,
    val url: String,
    val poster: String?,
    val rating: String?,
    val year: String?,
    val category: String?,
    val description: String?,
    val cast:        String?,
    val director:    String?,
    val genre:       String?,
    val duration:    String?,
    val containerExtension: String?,
    val vodId:       String?,
    val sortOrder: Int
)
