/*
 * Raises the shared progress state every 500 ms, from 0.07 up to a 0.18 ceiling, for as long as
 * the given scope stays active.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** يزيد شريط التقدم ببطء (0.07→0.18) ما دام النطاق نشطاً. */
private class FakeDownProgress(
    private val progress: MutableState<Float>,
) {
    suspend fun run(scope: CoroutineScope) {
        var fake = 0.07f
        while (scope.isActive && fake < 0.18f) {
            delay(500)
            // The value steps through 0.10, 0.13 and 0.16, then 0.19 is clamped to 0.18, which
            // ends the loop.
            fake = (fake + 0.03f).coerceAtMost(0.18f)
            progress.value = fake
        }
    }
}
