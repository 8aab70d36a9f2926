/*
 * Runs a RevenueCat purchase for this MAC, holding iapBusy true across the call and clearing any
 * stale error first. Only success stores the paid flag and notifies the host; cancel changes
 * nothing, and an error publishes its message.
 */
package com.solderel.tv.screens

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.RevenueCatManager

internal suspend fun runPaywallPurchase(
    ctx: Context,
    mac: String,
    act: Activity,
    prefs: AppPreferences,
    onPurchased: () -> Unit,
    iapBusy: MutableState<Boolean>,
    iapError: MutableState<String?>,
) {
    iapBusy.value = true
    iapError.value = null
    when (val r = RevenueCatManager.purchase(ctx, mac, act)) {
        is RevenueCatManager.Result.Success -> {
            prefs.setIsPaid(true)
            onPurchased()
        }
        is RevenueCatManager.Result.Cancelled -> { /* user backed out — silent */ }
        is RevenueCatManager.Result.Error -> { iapError.value = r.message }
    }
    iapBusy.value = false
}
