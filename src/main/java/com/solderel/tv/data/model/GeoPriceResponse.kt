/*
 * Price reply mapped from JSON keys: a currency, an integer amount, display text and a country
 * code; no field has a default value.
 */
package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

data class GeoPriceResponse(
    @SerializedName("currency")    val currency: String,
    @SerializedName("amount")      val amount: Int,
    @SerializedName("display")     val display: String,
    @SerializedName("countryCode") val countryCode: String
)
