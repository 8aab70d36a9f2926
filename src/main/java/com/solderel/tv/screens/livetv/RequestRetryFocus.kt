package com.solderel.tv.screens.livetv

import androidx.compose.ui.focus.FocusRequester

/** Gives the Retry button focus, ignoring any failure to do so. */
internal suspend fun requestRetryFocus(retryFr: FocusRequester) {
    // requestFocus throws if the requester is not attached yet; that failure is dropped.
    runCatching { retryFr.requestFocus() }
}
