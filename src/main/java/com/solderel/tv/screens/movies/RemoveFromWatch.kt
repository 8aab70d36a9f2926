package com.solderel.tv.screens.movies

class RemoveFromWatch(
    val viewModel: MoviesViewModel,
) : (String) -> Unit {

    /**
     * Adapts removeFromWatch to a plain (String) -> Unit callback.
     */
    override fun invoke(key: String) {
        viewModel.removeFromWatch(key)
    }
}
