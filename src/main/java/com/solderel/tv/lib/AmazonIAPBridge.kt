/*
 * Provides the in-app purchase interface as a singleton whose operations do nothing: ownership is
 * always false, purchase and restore both return an Error, and there is never a localized price.
 */
package com.solderel.tv.lib

import android.content.Context

/**
 * STUB-Variante für den Sideload-Build: Amazon-IAP ist hier nicht verfügbar,
 * Kauf und Wiederherstellung liefern immer [Result.Error].
 */
object AmazonIAPBridge {

    const val SKU = "kenan_iptv_tv_lifetime"

    /**
     * Success and Cancelled are declared for callers to match on, but no method here returns them.
     */
    sealed class Result {
        data class Success(val receiptId: String, val userId: String?, val marketplace: String?) : Result()
        object Cancelled : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * Nothing in this object ever calls it, so assigning a callback has no effect here.
     */
    var onPurchaseStage: ((String) -> Unit)? = null

    /** No-Op im Sideload-Build. */
    fun init(ctx: Context) {}

    fun isAlreadyOwned(): Boolean = false

    suspend fun purchase(@Suppress("UNUSED_PARAMETER") ctx: Context): Result =
        Result.Error("Amazon IAP nicht im sideload-Build verfügbar")

    suspend fun restore(@Suppress("UNUSED_PARAMETER") ctx: Context): Result =
        Result.Error("Amazon IAP nicht im sideload-Build verfügbar")

    suspend fun getLocalizedPrice(@Suppress("UNUSED_PARAMETER") ctx: Context): String? = null

    fun onActivityResume(@Suppress("UNUSED_PARAMETER") ctx: Context) {}
}
