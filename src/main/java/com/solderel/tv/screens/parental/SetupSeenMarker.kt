/*
 * Suspending function object that records, through ParentalControl, that setup has been seen.
 */
package com.solderel.tv.screens.parental

import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.CoroutineScope

internal class SetupSeenMarker {
    suspend operator fun invoke(scope: CoroutineScope) {
        ParentalControl.markSetupSeen()
    }
}
