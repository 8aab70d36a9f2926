/*
 * After a 120 ms delay, requests focus on frConfirm and ignores any exception the request throws.
 */
package com.solderel.tv.screens

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal class FocusConfirmAfterDelay(private val frConfirm: FocusRequester) {
    suspend fun run() {
        delay(120)
        try {
            frConfirm.requestFocus()
        } catch (_: Exception) {}
    }
}
