package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

/** Selects a channel for fullscreen playback. */
internal class SelectFsChannel(private val viewModel: LiveTVViewModel) : (Channel) -> Unit {
    /**
     * Passes the channel on unchanged as a reusable callback object.
     */
    override fun invoke(channel: Channel) {
        viewModel.selectFsChannel(channel)
    }
}
