package com.solderel.tv.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Waits briefly, then moves focus to the cancel button. A failed focus
 * request is ignored.
 */
internal suspend fun requestFocusAfterDelay(cancelFocusRequester: FocusRequester) {
    // Leaves a short pause before asking for focus, so the request comes after the rest of this
    // step has run.
    delay(80)
    // requestFocus throws if the requester is not attached yet; swallowing it leaves focus
    // unchanged.
    try { cancelFocusRequester.requestFocus() } catch (_: Exception) {}
}
