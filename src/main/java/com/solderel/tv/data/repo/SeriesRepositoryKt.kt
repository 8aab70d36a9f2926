/*
 * Turns stored series rows into the UI's SeriesItem, both for single rows and inside paged
 * streams. JvmName fixes the Java class name of these top-level functions as SeriesRepositoryKt.
 */
@file:JvmName("SeriesRepositoryKt")

package com.solderel.tv.data.repo

import androidx.paging.PagingData
import androidx.paging.map
import com.solderel.tv.data.db.entity.SeriesEntity
import com.solderel.tv.screens.series.SeriesItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Maps a Flow of PagingData<Entity> to PagingData<UIModel>. */
internal fun Flow<PagingData<SeriesEntity>>.mapPaging(): Flow<PagingData<SeriesItem>> =
    flow { this@mapPaging.collect { emit(it.map { e -> e.toItem() }) } }

/**
 * Reverses the repository's entity mapping: seriesId becomes the item's id, and a null category
 * becomes "" so the UI never sees null.
 */
internal fun SeriesEntity.toItem() = SeriesItem(
    id          = seriesId,
    name        = name,
    poster      = poster,
    year        = year,
    rating      = rating,
    category    = category ?: "",
    categoryId  = categoryId,
    playlistKey = playlistKey,
)
