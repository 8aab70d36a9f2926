/*
 * Device record inside a status reply, holding the MAC, a status string, an optional playlist,
 * trial start and expiry strings, days remaining, and paid and blocked flags.
 */
package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * When a key is absent, status reads "pending", isPaid and blocked read false, and the other
 * fields stay null.
 */
data class DeviceStatusResponse(
    @SerializedName("mac")            val mac: String? = null,
    @SerializedName("status")         val status: String = "pending",
    @SerializedName("playlist")       val playlist: PlaylistData? = null,
    @SerializedName("trialExpiresAt") val trialExpiresAt: String? = null,
    @SerializedName("trialStartedAt") val trialStartedAt: String? = null,
    @SerializedName("daysRemaining")  val daysRemaining: Int? = null,
    @SerializedName("isPaid")         val isPaid: Boolean = false,
    @SerializedName("blocked")        val blocked: Boolean = false
)
