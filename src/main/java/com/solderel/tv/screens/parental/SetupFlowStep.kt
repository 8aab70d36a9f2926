/*
 * Suspending step of the setup flow that passes cur and the error, step, pin1, pin2 and code
 * states unchanged to setupFlowSubmit.
 */
package com.solderel.tv.screens.parental

import androidx.compose.runtime.MutableState

internal suspend fun setupFlowStep(
    cur: String,
    error: MutableState<String>,
    step: MutableState<String>,
    pin1: MutableState<String>,
    pin2: MutableState<String>,
    code: MutableState<String>,
) {
    setupFlowSubmit(cur, error, step, pin1, pin2, code)
}
