package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel

/** A channel was picked from the global search. */
internal class SelectFromGlobalSearch(private val viewModel: LiveTVViewModel) : (Channel) -> Unit {
    /**
     * Passes the picked channel on unchanged as a callback object.
     */
    override fun invoke(channel: Channel) {
        viewModel.selectFromGlobalSearch(channel)
    }
}
