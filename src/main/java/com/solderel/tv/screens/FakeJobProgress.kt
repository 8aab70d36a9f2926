/*
 * Raises the shared progress state every 600 ms by 0.025, from 0.22 up to 0.72, for as long as the
 * given scope stays active.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** يزيد شريط التقدم ببطء (0.22→0.72) ما دام النطاق نشطاً. */
private class FakeJobProgress(
    private val progress: MutableState<Float>,
) {
    suspend fun run(scope: CoroutineScope) {
        var fake = 0.22f
        while (scope.isActive && fake < 0.72f) {
            delay(600)
            // Clamping puts the final value exactly on 0.72, so the loop condition fails instead
            // of the bar overshooting.
            fake = (fake + 0.025f).coerceAtMost(0.72f)
            progress.value = fake
        }
    }
}
