/*
 * Renders the settings clear-data button as a lazy-list item. Pressing the button only sets the
 * shared dialog flag to true.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Clear-data button item (LazyListScope.item lambda). */
internal class ClearDataButtonItem(
    private val showClearDataDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Remembered without keys, so the button gets the same lambda instance on every
        // recomposition.
        val onClearDataRequest = remember {
            { showClearDataDialog.value = true }
        }
        SettingsClearDataButton(
            onClearDataRequest = onClearDataRequest,
        )
    }
}
