package com.solderel.tv.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.BuildConfig
import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.lib.AmazonIAPBridge
import com.solderel.tv.lib.RevenueCatManager

internal suspend fun paywallLoadPrices(
  ctx: Context,
  mac: String,
  displayPrice: MutableState<String>,
  originalPrice: MutableState<String>,
) {
  // Amazon: only the localized IAP price is shown, no original price.
  if (BuildConfig.IS_AMAZON) {
    // A throwing Amazon lookup counts as no price, so the displayed price keeps its current value.
    val amazonPrice = try {
      AmazonIAPBridge.getLocalizedPrice(ctx)
    } catch (e: Exception) { null }
    if (!amazonPrice.isNullOrBlank()) {
      displayPrice.value = amazonPrice
    }
    return
  }

  // Prices from RevenueCat (actual and original) for this device.
  val prices: RevenueCatManager.PriceResult? = try {
    RevenueCatManager.getPrices(ctx, mac)
  } catch (_: Exception) { null }

  // If the RevenueCat lookup fails, both states keep their previous values.
  if (prices != null) {
    displayPrice.value = prices.actual
    originalPrice.value = prices.original
  }

  // The backend's geo price, when present, replaces the displayed price.
  try {
    // This runs after RevenueCat, so a non-blank geo price overrides the RevenueCat price. Any
    // error keeps the RevenueCat price.
    val r = ApiClient.apiService.getGeoPrice()
    if (r.isSuccessful) {
      val us = r.body()
      if (us != null && us.display.isNotBlank()) {
        displayPrice.value = us.display
      }
    }
  } catch (_: Exception) {}
}
