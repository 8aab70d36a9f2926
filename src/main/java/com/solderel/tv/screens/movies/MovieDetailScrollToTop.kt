/*
 * Animates the given detail scroll state back to offset zero.
 */
package com.solderel.tv.screens.movies

internal suspend fun scrollToTop(detailScrollState: androidx.compose.foundation.ScrollState) {
    detailScrollState.animateScrollTo(0)
}
