/*
 * Suspend function object that waits 50 ms, then requests focus on the CC requester; any exception
 * from that request is dropped.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.CoroutineScope

internal class DelayedCcFocusRequest(
    private val ccFocus: androidx.compose.ui.focus.FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(50)
        try {
            ccFocus.requestFocus()
        } catch (e: Exception) {
            // Focus request failures are ignored
        }
    }
}
