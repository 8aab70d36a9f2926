package com.solderel.tv.screens.livetv

/** Search query typed in the multi-view channel picker. */
internal class SetMvPickerSearch(private val viewModel: LiveTVViewModel) : (String) -> Unit {
    /**
     * Passes the query on as is, empty included, with no trimming here.
     */
    override fun invoke(value: String) {
        viewModel.setMvPickerSearch(value)
    }
}
