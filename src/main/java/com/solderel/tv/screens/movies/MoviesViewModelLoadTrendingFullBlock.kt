/*
 * Delegates straight to loadTrendingFull with no extra steps.
 */
package com.solderel.tv.screens.movies

private suspend fun MoviesViewModel.loadTrendingFullBlock() {
    loadTrendingFull()
}
