/*
 * Waits 50 ms, then asks resizeFr for focus and silently drops any exception.
 */
package com.solderel.tv.screens.movies

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal class MoviePlayerResizeFocus(
    private val resizeFr: FocusRequester,
) {
    suspend fun request() {
        delay(50L)
        try { resizeFr.requestFocus() } catch (_: Exception) {}
    }
}
