package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.storage.AppPreferences

/** Notifies the host that the purchase check succeeded. */
internal suspend fun runPwCheckPurchase(onPurchased: () -> Unit) {
    onPurchased()
}

/**
 * Asks the backend (api/tv/verify-purchase) whether this MAC is paid. Paid: stores the flag,
 * notifies the host and gives "ok". Unpaid, unknown device or no answer: "fail".
 */
internal suspend fun pwCheckPurchase(mac: String, prefs: AppPreferences, onPurchased: () -> Unit): String? {
    val body = try {
        ApiClient.apiService.verifyPurchase(mapOf("mac" to mac)).body()
    } catch (e: Exception) { null }
    if (body?.get("isPaid") != true) return "fail"
    prefs.setIsPaid(true)
    runPwCheckPurchase(onPurchased)
    return "ok"
}
