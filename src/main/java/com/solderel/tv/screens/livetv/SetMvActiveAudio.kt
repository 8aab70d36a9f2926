package com.solderel.tv.screens.livetv

/** Choose which multi-view cell's audio is active. */
internal class SetMvActiveAudio(private val viewModel: LiveTVViewModel) : (Int) -> Unit {
    /**
     * Passes the index on unchecked; no bounds check happens here.
     */
    override fun invoke(index: Int) {
        viewModel.setMvActiveAudio(index)
    }
}
