package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * player_api.php without an action: the account object. A wrong login carries no usable user_info.
 */
data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: XtreamUserInfo? = null
)
