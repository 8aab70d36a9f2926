/*
 * Standalone FTS4 virtual table holding movie name and category text for full-text MATCH queries.
 */
package com.solderel.tv.data.db.entity

import androidx.room.Entity
import androidx.room.Fts4

@Fts4
@Entity(tableName = "movies_fts")
data class MovieFtsEntity(
    val name: String,
    val category: String?
)
