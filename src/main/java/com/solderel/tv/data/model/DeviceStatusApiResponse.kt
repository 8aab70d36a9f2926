/*
 * Top-level status reply read through Gson; every field has a default, so a missing success key
 * reads false and a missing device stays null.
 */
package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

data class DeviceStatusApiResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("device")  val device: DeviceStatusResponse? = null
)
