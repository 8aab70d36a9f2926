/*
 * Suspending wrapper that moves Compose focus to the given FocusRequester.
 */
package com.solderel.tv.navigation

import androidx.compose.ui.focus.FocusRequester

suspend fun requestOkFocus(okFocus: FocusRequester) {
    okFocus.requestFocus()
}
