/*
 * Handles key events while merge mode is on. Releasing Enter or the D-pad center turns merge mode
 * off and consumes the event. Key presses and all other keys return false, so they pass on to
 * other handlers.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MergeModeKeyHandler(
    private val mergeMode: MutableState<Boolean>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyUp &&
            (event.key == Key.Enter || event.key == Key.DirectionCenter)
        ) {
            mergeMode.value = false
            true
        } else {
            false
        }
}
