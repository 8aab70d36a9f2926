/*
 * Confirms the refresh picker from the keyboard or remote: when Enter or the D-pad center key is
 * released and canConfirm is true, the selected indices are sent to onConfirm and the event is
 * reported consumed.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class RefreshPickerConfirmKeyHandler(private val canConfirm: Boolean, private val onConfirm: (List<Int>) -> Unit, private val selected: MutableState<Set<Int>>) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyUp && (e.key == Key.Enter || e.key == Key.DirectionCenter) && canConfirm) {
            // Sorting gives ascending order, so a selection of {3, 1} is confirmed as [1, 3].
            onConfirm(refreshPickerSelected(selected).sorted())
            return true
        }
        return false
    }
}
