// Stand-in for the RevenueCat SDK's store models (see ../Purchases.kt).
package com.revenuecat.purchases.models

class Price(val formatted: String, val amountMicros: Long, val currencyCode: String)
class StoreProduct(val id: String, val price: Price)
class StoreTransaction(val orderId: String?, val productIds: List<String>)
