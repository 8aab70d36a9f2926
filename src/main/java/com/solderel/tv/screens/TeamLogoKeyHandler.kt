/*
 * Turns an Enter or D-pad center key-down into a background team clear and resets saved to false.
 */
package com.solderel.tv.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch

/** On Enter / D-pad center key-down: clears the stored team and resets the saved flag. */
internal class TeamLogoKeyHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val saved: androidx.compose.runtime.MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down matches, so the key-up of the same press returns false.
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.DirectionCenter)
        ) {
            // The clear is launched, not awaited, so saved resets before the clear finishes.
            scope.launch { clearTeamFromKey(context) }
            saved.value = false
            return true
        }
        // Unmatched events return false so other handlers can see them.
        return false
    }
}
