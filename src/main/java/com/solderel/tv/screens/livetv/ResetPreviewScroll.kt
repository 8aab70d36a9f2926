package com.solderel.tv.screens.livetv

import androidx.compose.foundation.ScrollState

/** Animates the preview scroll back to the top. */
internal suspend fun resetPreviewScroll(scrollState: ScrollState) {
    // Position 0 is the top; this suspends until the animation finishes.
    scrollState.animateScrollTo(0)
}
