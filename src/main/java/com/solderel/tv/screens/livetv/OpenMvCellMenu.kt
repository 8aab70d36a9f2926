package com.solderel.tv.screens.livetv

/** Open the action menu for a multi-view cell. */
internal class OpenMvCellMenu(private val viewModel: LiveTVViewModel) : (Int) -> Unit {
    /**
     * Passes the index on unchecked; no bounds check happens here.
     */
    override fun invoke(index: Int) {
        viewModel.openMvCellMenu(index)
    }
}
