package com.solderel.tv.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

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
