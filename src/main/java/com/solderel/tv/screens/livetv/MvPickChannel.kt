package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

/** Assign the picked channel in multi-view. */
internal class MvPickChannel(private val viewModel: LiveTVViewModel) : (Channel) -> Unit {
    /**
     * Passes the picked channel on unchanged as a callback object.
     */
    override fun invoke(channel: Channel) {
        viewModel.mvPickChannel(channel)
    }
}
