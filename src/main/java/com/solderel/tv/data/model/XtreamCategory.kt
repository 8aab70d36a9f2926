package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of get_live_categories / get_vod_categories / get_series_categories.
 */
data class XtreamCategory(
    @SerializedName("category_id")   val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = ""
)
