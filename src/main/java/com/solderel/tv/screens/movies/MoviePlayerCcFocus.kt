/*
 * Waits 50 ms, then asks ccFr for focus and silently drops any exception.
 */
package com.solderel.tv.screens.movies

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal class MoviePlayerCcFocus(
    private val ccFr: FocusRequester,
) {
    suspend fun request() {
        delay(50L)
        try { ccFr.requestFocus() } catch (_: Exception) {}
    }
}
