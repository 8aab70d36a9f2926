package com.solderel.tv.lib

import kotlinx.coroutines.CoroutineScope

/**
 * Resets the failed PIN attempt counter.
 */
internal suspend fun CoroutineScope.resetLockout() {
    // All of the reset work happens in ParentalControl.resetFailedAttempts.
    ParentalControl.resetFailedAttempts()
}
