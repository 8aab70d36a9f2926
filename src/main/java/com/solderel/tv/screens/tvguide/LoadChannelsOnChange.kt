package com.solderel.tv.screens.tvguide

/**
 * Reloads the channel list each time a new value is collected.
 */
suspend fun suspendLoadChannelsWhenPlaylistChanges(
    model: TVGuideViewModel,
    @Suppress("UNUSED_PARAMETER") playlistKey: String,
) { model.loadChannels() }
