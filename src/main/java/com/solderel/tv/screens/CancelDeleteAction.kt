/*
 * Clears the pending delete id so no playlist awaits delete confirmation.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(
    private val confirmDeleteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        confirmDeleteId.value = null
    }
}
