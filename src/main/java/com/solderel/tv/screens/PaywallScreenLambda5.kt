package com.solderel.tv.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the paywall's activity, scope, states and callbacks so paywallScreenLambda5 can run as a
 * no-argument callback. Each invoke passes them through unchanged.
 */
internal class PaywallScreenLambda5(
    private val `$activity`: Activity,
    private val `$scope`: CoroutineScope,
    private val `$priceState`: MutableState<String>,
    private val `$ctx`: Context,
    private val `$prefs`: AppPreferences,
    private val `$onPurchased`: () -> Unit,
    private val `$restoreResultState`: MutableState<String?>,
    private val `$restoringState`: MutableState<Boolean>,
) : Function0<Unit> {
  public override fun invoke() {
    paywallScreenLambda5(`$activity`, `$scope`, `$priceState`, `$ctx`, `$prefs`, `$onPurchased`,
        `$restoreResultState`, `$restoringState`)
  }
}

/**
 * BUY on the Play build: the RevenueCat purchase for this device's MAC. While it runs the
 * restoring flag counts as busy; a store error lands in restoreResult, which the screen shows.
 * The price is only shown, the purchase itself takes the store's price.
 */
internal fun paywallScreenLambda5(
    activity: Activity,
    scope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") priceState: MutableState<String>,
    ctx: Context,
    prefs: AppPreferences,
    onPurchased: () -> Unit,
    restoreResultState: MutableState<String?>,
    restoringState: MutableState<Boolean>,
) {
    scope.launch {
        restoreResultState.value = null
        runPaywallPurchase(ctx, prefs.getDeviceMac() ?: "", activity, prefs, onPurchased,
            iapBusy = restoringState, iapError = restoreResultState)
    }
}
