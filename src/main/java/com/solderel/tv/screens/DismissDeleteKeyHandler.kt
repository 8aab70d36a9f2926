/*
 * Closes the delete-profile confirmation card without deleting anything, only by setting the
 * shared id state to null. The handler is itself a key-event function whose result says whether
 * the event was consumed.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Dismiss-only key handler for the delete-profile confirmation card:
 * cancels the dialog on CENTER / ENTER KeyUp.
 */
internal class DismissDeleteKeyHandler(
    private val deleteProfileIdState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // KeyDown events pass through unconsumed, so only the key's release dismisses the card.
        if (event.type != KeyEventType.KeyUp) return false
        return when (event.key) {
            Key.DirectionCenter, Key.Enter -> {
                deleteProfileIdState.value = null
                true
            }
            else -> false
        }
    }
}
