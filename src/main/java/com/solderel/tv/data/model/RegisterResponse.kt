package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/** Answer of POST api/tv/register; callers only check the HTTP status. */
data class RegisterResponse(
    @SerializedName("success") val success: Boolean = false
)
