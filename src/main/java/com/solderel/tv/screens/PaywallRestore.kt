package com.solderel.tv.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.BuildConfig
import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.AmazonIAPBridge
import com.solderel.tv.lib.RevenueCatManager

internal suspend fun paywallRestore(
  prefs: AppPreferences,
  ctx: Context,
  onPurchased: () -> Unit,
  restoring: MutableState<Boolean>,
  restoreResult: MutableState<String?>,
  deviceMacState: MutableState<String?>,
) {
  // The old result is cleared first so a stale outcome is not shown during the restore.
  restoring.value = true
  restoreResult.value = null
  // The MAC from state takes priority over the stored one. With neither, the restore ends as
  // "fail" without calling any store.
  val mac = deviceMacState.value ?: prefs.getDeviceMac() ?: run {
    restoreResult.value = "fail"
    restoring.value = false
    return
  }

  // Keep the Success when Amazon reports one, so the restored receipt's
  // receiptId, userId and marketplace can be sent to the backend.
  val amazonSuccess: AmazonIAPBridge.Result.Success? = if (BuildConfig.IS_AMAZON) {
    // An exception or any non-Success result leaves amazonSuccess null, which makes ok false.
    val amazonResult = try {
      AmazonIAPBridge.restore(ctx)
    } catch (e: Exception) { AmazonIAPBridge.Result.Error("") }
    (amazonResult as? AmazonIAPBridge.Result.Success)
  } else {
    null
  }

  val ok: Boolean = when {
    BuildConfig.IS_AMAZON -> amazonSuccess != null
    else -> {
      val androidResult = try {
        RevenueCatManager.restore(ctx, mac)
      } catch (e: Exception) { RevenueCatManager.Result.Error("") }
      androidResult is RevenueCatManager.Result.Success
    }
  }

  // The paid flag is saved and the backend is notified before onPurchased runs. The result is set
  // only after that.
  if (ok) {
    prefs.setIsPaid(true)
    // On Amazon, also mark this MAC paid on the backend; failures are ignored.
    if (BuildConfig.IS_AMAZON && amazonSuccess != null) {
      try {
        ApiClient.apiService.amazonMarkPaid(
          mapOf(
            "mac" to mac,
            "receiptId" to amazonSuccess.receiptId,
            "userId" to amazonSuccess.userId.orEmpty(),
            "productSku" to "kenan_iptv_tv_lifetime",
            "marketplace" to amazonSuccess.marketplace.orEmpty(),
          ),
        )
      } catch (e: Exception) { /* non bloquant */ }
    }
    onPurchased()
    restoreResult.value = "ok"
    restoring.value = false
    return
  }

  // Fallback: check for an existing purchase for this MAC.
  val msg = pwCheckPurchase(mac, prefs, onPurchased)
  restoreResult.value = msg
  restoring.value = false
}
