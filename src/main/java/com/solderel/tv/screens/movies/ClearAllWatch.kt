/*
 * Wraps the view model's clearAllWatch call as a no-argument callback object.
 */
package com.solderel.tv.screens.movies

class ClearAllWatch(
    val viewModel: MoviesViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.clearAllWatch()
    }
}
