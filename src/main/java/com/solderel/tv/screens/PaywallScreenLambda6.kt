package com.solderel.tv.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A no-argument callback that passes the captured scope, price states, restoring flag, context,
 * prefs and onPurchased to paywallScreenLambda6 on each invoke.
 */
internal class PaywallScreenLambda6(
    private val `$scope`: CoroutineScope,
    private val `$displayPriceState`: MutableState<String>,
    private val `$originalPriceState`: MutableState<String>,
    private val `$restoringState`: MutableState<Boolean>,
    private val `$ctx`: Context,
    private val `$prefs`: AppPreferences,
    private val `$onPurchased`: () -> Unit,
) : Function0<Unit> {
  public override fun invoke() {
    paywallScreenLambda6(`$scope`, `$displayPriceState`, `$originalPriceState`,
        `$restoringState`, `$ctx`, `$prefs`, `$onPurchased`)
  }
}

/**
 * Runs when the paywall opens: loads the prices for this device's MAC, then asks the backend
 * whether the device is already paid (then onPurchased runs). restoring is the busy flag meanwhile.
 */
internal fun paywallScreenLambda6(
    scope: CoroutineScope,
    displayPriceState: MutableState<String>,
    originalPriceState: MutableState<String>,
    restoringState: MutableState<Boolean>,
    ctx: Context,
    prefs: AppPreferences,
    onPurchased: () -> Unit,
) {
    scope.launch {
        restoringState.value = true
        val mac = prefs.getDeviceMac() ?: ""
        paywallLoadPrices(ctx, mac, displayPriceState, originalPriceState)
        if (mac.isNotEmpty()) pwCheckPurchase(mac, prefs, onPurchased)
        restoringState.value = false
    }
}
