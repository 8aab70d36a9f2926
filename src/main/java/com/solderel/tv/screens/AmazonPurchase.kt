/*
 * Runs an Amazon in-app purchase through the bridge and maps its three outcomes onto shared
 * Compose state. Success marks the device paid locally, reports the receipt to the backend when a
 * MAC is stored, then notifies the host; cancel only clears the busy and stage state; error also
 * publishes the message. It never sets iapBusy to true, so the caller must do that before calling.
 */
package com.solderel.tv.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.AmazonIAPBridge

internal suspend fun runAmazonPurchase(
    ctx: Context,
    prefs: AppPreferences,
    onPurchased: () -> Unit,
    iapError: MutableState<String?>,
    iapBusy: MutableState<Boolean>,
    iapStage: MutableState<String?>,
) {
    when (val r = AmazonIAPBridge.purchase(ctx)) {
        is AmazonIAPBridge.Result.Success -> {
            Log.d("AmazonIAP", "purchase Success receipt=${r.receiptId}")
            prefs.setIsPaid(true)
            val macLocal = prefs.getDeviceMac()
            if (macLocal != null) {
                try {
                    // A null userId or marketplace is sent as an empty string, and the product SKU
                    // is fixed.
                    ApiClient.apiService.amazonMarkPaid(
                        mapOf(
                            "mac" to macLocal,
                            "receiptId" to r.receiptId,
                            "userId" to r.userId.orEmpty(),
                            "productSku" to "kenan_iptv_tv_lifetime",
                            "marketplace" to r.marketplace.orEmpty(),
                        )
                    )
                } catch (e: Exception) {
                    // Non-fatal — the local paid flag is already set.
                }
            }
            // Busy and stage are reset only after onPurchased returns.
            onPurchased()
            iapBusy.value = false
            iapStage.value = null
        }
        is AmazonIAPBridge.Result.Cancelled -> {
            Log.d("AmazonIAP", "purchase Cancelled")
            iapBusy.value = false
            iapStage.value = null
            // Silent — user backed out.
        }
        is AmazonIAPBridge.Result.Error -> {
            Log.e("AmazonIAP", "purchase Error: ${r.message}")
            iapError.value = r.message
            iapBusy.value = false
            iapStage.value = null
        }
    }
}
