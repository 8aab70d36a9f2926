// Stand-in for the RevenueCat SDK (billing is not rebuilt here): only the calls that
// lib/RevenueCatManager makes. There is no store behind it: offerings and purchases fail with
// "store not available", and a customer is unpaid unless a test grants the entitlement itself.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.PurchaseCallback
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.models.StoreProduct

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

class PurchasesError(val message: String)

class PurchasesConfiguration(val context: Context, val apiKey: String, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var appUserID: String? = null
        fun appUserID(id: String?) = apply { appUserID = id }
        fun build() = PurchasesConfiguration(context, apiKey, appUserID)
    }
}

class Package(val identifier: String, val product: StoreProduct)
class Offering(val identifier: String, val availablePackages: List<Package>)
class Offerings(val current: Offering?)

class EntitlementInfos(val active: Map<String, Any>)
class CustomerInfo(val entitlements: EntitlementInfos)

class PurchaseParams(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val pkg: Package) {
        fun build() = PurchaseParams(activity, pkg)
    }
}

class Purchases private constructor(val appUserID: String) {
    fun getOfferings(callback: ReceiveOfferingsCallback) = callback.onError(noStore)

    fun purchase(params: PurchaseParams, callback: PurchaseCallback) = callback.onError(noStore, false)

    fun restorePurchases(callback: ReceiveCustomerInfoCallback) =
        callback.onReceived(CustomerInfo(EntitlementInfos(granted[appUserID].orEmpty().associateWith { true })))

    companion object {
        private val noStore = PurchasesError("Store not available")
        private val granted = mutableMapOf<String, Set<String>>()
        var logLevel: LogLevel = LogLevel.WARN
        lateinit var sharedInstance: Purchases
            private set

        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration.appUserID ?: "anonymous").also { sharedInstance = it }

        /** Test-only: gives the customer an active entitlement, as a completed purchase would. */
        fun grantEntitlementForTest(appUserID: String, entitlement: String) {
            granted[appUserID] = granted[appUserID].orEmpty() + entitlement
        }
    }
}
