package com.solderel.tv.lib

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreTransaction
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * RevenueCat integration: price lookup, purchase and restore of PRODUCT_ID.
 */
object RevenueCatManager {

    // RevenueCat public SDK key for Google Play.
    private const val API_KEY = "goog_YOUR_REVENUECAT_PUBLIC_SDK_KEY"
    // RevenueCat entitlement identifier that marks a successful purchase.
    private const val ENTITLEMENT = "Kenan IPTV Pro - Android TV Pro"
    // Product id looked up in the current offering.
    const val PRODUCT_ID = "kenan_iptv_tv_lifetime"

    /**
     * Volatile so a flag set on one thread is seen by callers on others.
     */
    @Volatile private var initialized = false

    /**
     * Configures the RevenueCat SDK once, with the device MAC as app user id.
     */
    fun ensureInit(ctx: Context, mac: String) {
        // Only the first call configures, so a later call with a different mac keeps the first app
        // user id.
        if (initialized) return
        Purchases.logLevel = LogLevel.ERROR
        Purchases.configure(
            PurchasesConfiguration.Builder(ctx.applicationContext, API_KEY)
                .appUserID(mac)
                .build(),
        )
        initialized = true
    }

    /** actual = the product's formatted store price; original = twice that amount,
     *  formatted in the same currency. */
    data class PriceResult(val actual: String, val original: String)

    /** Resolves the localized price pair for PRODUCT_ID (or the first package of the
     *  current offering), or null if unavailable. */
    suspend fun getPrices(ctx: Context, mac: String): PriceResult? = suspendCoroutine { cont ->
        ensureInit(ctx, mac)
        /**
         * Each branch resumes exactly once; suspendCoroutine throws if resumed a second time.
         */
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                // Falls back to any first package when PRODUCT_ID is absent; no current offering
                // gives null.
                val pkg = offerings.current?.availablePackages?.firstOrNull { it.product.id == PRODUCT_ID }
                    ?: offerings.current?.availablePackages?.firstOrNull()
                val money = pkg?.product?.price
                if (money == null) {
                    cont.resume(null)
                    return
                }
                val actualStr = money.formatted
                // The original price is twice the actual price, in the same currency.
                val doubledMicros = money.amountMicros * 2.0
                val cur = java.util.Currency.getInstance(money.currencyCode)
                // Separators and symbol placement follow the device default locale, not the locale
                // of money.formatted.
                val fmt = java.text.NumberFormat.getCurrencyInstance().apply {
                    currency = cur
                }
                val origStr = fmt.format(doubledMicros / 1_000_000.0)
                cont.resume(PriceResult(actualStr, origStr))
            }

            // Errors give null too, so callers cannot tell a failure from a missing price.
            override fun onError(error: PurchasesError) {
                cont.resume(null)
            }
        })
    }

    /** Actual price only. */
    suspend fun getLocalizedPrice(ctx: Context, mac: String): String? = getPrices(ctx, mac)?.actual

    /**
     * Outcome of purchase and restore; Error carries a message for display.
     */
    sealed class Result {
        object Success : Result()
        data class Error(val message: String) : Result()
        object Cancelled : Result()
    }

    /**
     * Launches the Google Play purchase for PRODUCT_ID (or the first package of the
     * current offering). Resolves once the purchase callback fires; a cancelled
     * purchase is reported as [Result.Cancelled] rather than an error.
     */
    suspend fun purchase(ctx: Context, mac: String, activity: Activity): Result = suspendCoroutine { cont ->
        ensureInit(ctx, mac)
        Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
            override fun onReceived(offerings: Offerings) {
                val pkg = offerings.current?.availablePackages?.firstOrNull { it.product.id == PRODUCT_ID }
                    ?: offerings.current?.availablePackages?.firstOrNull()
                if (pkg == null) {
                    // The Error messages raised here are German user-facing text.
                    cont.resume(Result.Error("Produkt nicht verfügbar"))
                    return
                }
                Purchases.sharedInstance.purchase(
                    PurchaseParams.Builder(activity, pkg).build(),
                    object : PurchaseCallback {
                        override fun onCompleted(storeTransaction: StoreTransaction, customerInfo: CustomerInfo) {
                            // A completed transaction is still reported as an Error unless
                            // ENTITLEMENT is active.
                            val active = customerInfo.entitlements.active.containsKey(ENTITLEMENT)
                            cont.resume(if (active) Result.Success else Result.Error("Kauf konnte nicht bestätigt werden"))
                        }

                        // A user cancellation becomes Cancelled; only other failures carry the SDK
                        // message.
                        override fun onError(error: PurchasesError, userCancelled: Boolean) {
                            cont.resume(
                                if (userCancelled) Result.Cancelled
                                else Result.Error(error.message)
                            )
                        }
                    },
                )
            }

            override fun onError(error: PurchasesError) {
                cont.resume(Result.Error(error.message))
            }
        })
    }

    /**
     * Restores previous Google Play purchases for this account and reports whether
     * the entitlement is active.
     */
    suspend fun restore(ctx: Context, mac: String): Result = suspendCoroutine { cont ->
        ensureInit(ctx, mac)
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                val active = customerInfo.entitlements.active.containsKey(ENTITLEMENT)
                // A restore that finds no active entitlement is reported as an Error, not a
                // separate result.
                cont.resume(if (active) Result.Success else Result.Error("Kein aktiver Kauf gefunden"))
            }

            override fun onError(error: PurchasesError) {
                cont.resume(Result.Error(error.message))
            }
        })
    }
}
