package com.solderel.tv.screens.series

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun PlayFocus(playFr: FocusRequester) {
    // Waits 50 ms before asking for focus; any exception from the request is swallowed.
    delay(50L)
    try {
        playFr.requestFocus()
    } catch (e: Exception) {
        // a failed focus request is ignored
    }
}
