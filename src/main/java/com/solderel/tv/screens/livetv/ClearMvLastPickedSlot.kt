package com.solderel.tv.screens.livetv

/** Drop the last-picked multi-view slot. */
internal class ClearMvLastPickedSlot(private val viewModel: LiveTVViewModel) : () -> Unit {
    /**
     * Callback object with no arguments; the view model call does the work.
     */
    override fun invoke() {
        viewModel.clearMvLastPickedSlot()
    }
}
