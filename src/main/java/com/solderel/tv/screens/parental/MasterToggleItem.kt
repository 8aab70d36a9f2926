/*
 * Renders the master toggle card in a lazy list and maps its click to dialog state: enabled
 * parental control requests disable verification, disabled control opens setup.
 */
package com.solderel.tv.screens.parental

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solderel.tv.ui.theme.KenanColors

internal class MasterToggleItem(
    private val lockedForSelected: Int,
    private val totalCats: Int,
    private val colors: KenanColors,
    private val pcEnabled: State<Boolean>,
    private val disableVerify: MutableState<Boolean>,
    private val setupOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val enabled = pcEnabled.value
        MasterToggleCard(enabled, lockedForSelected, totalCats, colors, {
            // Reads the state at click time, not the value captured at composition.
            if (pcEnabled.value) {
                disableVerify.value = true
            } else {
                setupOpen.value = true
            }
        })
    }
}
