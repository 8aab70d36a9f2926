package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.CatItem
import com.solderel.tv.data.model.Channel

/** Reads the cached channels and categories for [cacheKey] from disk. */
internal fun LiveTVViewModel.loadDiskChannelsSuspend(cacheKey: String): Pair<List<Channel>, List<CatItem>>? =
    loadLiveTvDiskCache(cacheKey)
