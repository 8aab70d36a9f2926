/*
 * Holds one account record that Gson reads from JSON, with each property bound to its snake_case
 * key; expiry, trial and connection values stay nullable strings for callers to parse.
 */
package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

data class XtreamUserInfo(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("status") val status: String,
    @SerializedName("exp_date") val expDate: String? = null,
    @SerializedName("is_trial") val isTrial: String? = null,
    @SerializedName("active_cons") val activeCons: String? = null,
    @SerializedName("max_connections") val maxConnections: String? = null
)
