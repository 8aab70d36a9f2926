/*
 * Waits 50 ms inside a coroutine, then asks the resize requester for focus, catching any exception
 * so the coroutine finishes normally.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.CoroutineScope

internal class DelayedResizeFocusRequest(
    private val resizeFocus: androidx.compose.ui.focus.FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(50)
        try {
            resizeFocus.requestFocus()
        } catch (e: Exception) {
            // Focus request failures are ignored
        }
    }
}
