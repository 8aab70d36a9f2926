package com.solderel.tv.screens

import androidx.compose.ui.focus.FocusRequester

/**
 * Request focus on the first category row, ignoring any failure.
 */
private suspend fun focusFirstRow(firstRowRequester: FocusRequester) {
    // requestFocus throws if the requester isn't attached yet. Focus here is best-effort.
    try { firstRowRequester.requestFocus() } catch (e: Exception) {}
}
