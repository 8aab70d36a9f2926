/*
 * Runs the Amazon lifetime purchase and records the result. The busy flag is raised around the
 * whole flow. On success, the paid state is written to preferences and UI state before the server
 * is told. A failed server call is swallowed and leaves the device marked paid locally. A cancel
 * changes nothing, and an error shows its message.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.lib.AmazonIAPBridge

private suspend fun purchaseAmazonLifetime(
    context: android.content.Context,
    prefs: com.solderel.tv.data.storage.AppPreferences,
    setIapBusy: (Boolean) -> Unit,
    setIapError: (String?) -> Unit,
    setLocalAmazonPaid: (Boolean) -> Unit,
    setSubStatus: (String) -> Unit,
    setConnectionStatus: (String) -> Unit,
    getMac: () -> String,
) {
    setIapBusy(true)
    setIapError(null)
    when (val r = AmazonIAPBridge.purchase(context)) {
        is AmazonIAPBridge.Result.Success -> {
            prefs.setIsPaid(true); prefs.setSubscriptionStatus("paid")
            setLocalAmazonPaid(true); setSubStatus("paid"); setConnectionStatus("waiting")
            try {
                // The receipt is tied to the device MAC, and a null userId or marketplace is sent
                // as an empty string.
                ApiClient.apiService.amazonMarkPaid(mapOf(
                    "mac" to getMac(), "receiptId" to r.receiptId, "userId" to r.userId.orEmpty(),
                    "productSku" to "kenan_iptv_tv_lifetime", "marketplace" to r.marketplace.orEmpty()))
            } catch (_: Exception) {}
        }
        is AmazonIAPBridge.Result.Cancelled -> {}
        is AmazonIAPBridge.Result.Error -> setIapError(r.message)
    }
    setIapBusy(false)
}
