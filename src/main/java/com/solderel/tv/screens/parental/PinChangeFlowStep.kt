/*
 * Suspending step of the PIN change dialog that passes onChanged and the digits, error, step and
 * newPin states unchanged to pinChangeFlowDialogSubmit.
 */
package com.solderel.tv.screens.parental

import androidx.compose.runtime.MutableState

internal suspend fun pinChangeFlowStep(
    onChanged: () -> Unit,
    digits: MutableState<String>,
    error: MutableState<String>,
    step: MutableState<String>,
    newPin: MutableState<String>,
) {
    pinChangeFlowDialogSubmit(onChanged, digits, error, step, newPin)
}
