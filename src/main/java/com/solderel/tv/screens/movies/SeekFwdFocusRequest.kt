package com.solderel.tv.screens.movies

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestSeekFwdFocus(seekFwdFocus: FocusRequester) {
    // This is a suspend function that requests focus with a delay
    delay(50)
    // requestFocus throws if the requester is not attached; that failure is ignored.
    try { seekFwdFocus.requestFocus() } catch (_: Exception) {}
}
