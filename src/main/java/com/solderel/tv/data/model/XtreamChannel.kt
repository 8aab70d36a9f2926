package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of get_live_streams.
 */
data class XtreamChannel(
    @SerializedName("name")           val name: String = "",
    @SerializedName("stream_id")      val streamId: Int = 0,
    @SerializedName("stream_icon")    val streamIcon: String? = null,
    @SerializedName("category_id")    val categoryId: String? = null,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null
)
