package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/** Body of POST api/tv/register. */
data class RegisterRequest(
    @SerializedName("mac") val mac: String
)
