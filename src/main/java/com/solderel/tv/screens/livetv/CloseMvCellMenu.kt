package com.solderel.tv.screens.livetv

/** Dismiss the multi-view cell action menu. */
internal class CloseMvCellMenu(private val viewModel: LiveTVViewModel) : () -> Unit {
    /**
     * Callback object with no arguments; the view model call does the work.
     */
    override fun invoke() {
        viewModel.closeMvCellMenu()
    }
}
