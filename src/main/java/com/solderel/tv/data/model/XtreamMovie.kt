package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of get_vod_streams. Every field has a default, so Gson leaves absent keys at them.
 */
data class XtreamMovie(
    @SerializedName("name")                val name: String = "",
    @SerializedName("stream_id")           val streamId: Int = 0,
    @SerializedName("stream_icon")         val streamIcon: String? = null,
    @SerializedName("rating")              val rating: String? = null,
    @SerializedName("added")               val added: String? = null,
    @SerializedName("category_id")         val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String? = null
)
