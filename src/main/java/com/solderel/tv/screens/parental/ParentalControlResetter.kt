/*
 * Resets parental control, then clears the reset and custom PIN flags.
 */
package com.solderel.tv.screens.parental

import androidx.compose.runtime.MutableState
import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.CoroutineScope

internal class ParentalControlResetter(
    private val resetVerify: MutableState<Boolean>,
    private val resetConfirm: MutableState<Boolean>,
    private val customPin: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        ParentalControl.resetParentalControl()
        // Flags are cleared only after the reset call returns; if it throws, they stay set.
        resetVerify.value = false
        resetConfirm.value = false
        customPin.value = false
    }
}
