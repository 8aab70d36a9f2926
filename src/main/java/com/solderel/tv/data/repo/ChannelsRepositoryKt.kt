@file:JvmName("ChannelsRepositoryKt")

package com.solderel.tv.data.repo

import androidx.paging.PagingData
import androidx.paging.map

import com.solderel.tv.data.db.entity.ChannelEntity
import com.solderel.tv.data.model.Channel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * --- Helpers لمابين الـ Entity والنموذج الخارجي ---
 */
internal fun ChannelEntity.toChannel() =
    Channel(
        id = channelId,
        name = name,
        url = url,
        logo = logo,
        group = groupName,
        epgId = epgId,
        rowKey = rowKey,
        playlistKey = playlistKey
    )

/**
 * تحويل PagingData<Entity> إلى PagingData<Channel>
 * هذا يُبقي الهيكل Paging كما هو، ويحوّل محتواه فقط.
 */
internal fun mapPaging(source: Flow<PagingData<ChannelEntity>>): Flow<PagingData<Channel>> =
    flow {
        // Each PagingData from upstream is re-emitted in the same order, and its items are
        // converted to Channel as pages load. Nothing runs until this flow is collected.
        source.collect { pagingData ->
            emit(pagingData.map { entity -> entity.toChannel() })
        }
    }
