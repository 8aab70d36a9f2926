/*
 * Acts as a key-event callback that closes the clear-data dialog when the center or Enter key is
 * released.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ClearDataDismissKeyHandler(
    private val showClearDataDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean {
        // Only KeyUp counts, so the matching KeyDown and every other key return false and pass on
        // to other handlers.
        return if (event.type == KeyEventType.KeyUp &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter)
        ) {
            showClearDataDialog.value = false
            true
        } else false
    }
}
