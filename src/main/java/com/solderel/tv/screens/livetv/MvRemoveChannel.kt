package com.solderel.tv.screens.livetv

/** Remove the channel from one of the multi-view cells. */
internal class MvRemoveChannel(private val viewModel: LiveTVViewModel) : (Int) -> Unit {
    /**
     * Passes the index on unchecked; no bounds check happens here.
     */
    override fun invoke(index: Int) {
        viewModel.mvRemoveChannel(index)
    }
}
