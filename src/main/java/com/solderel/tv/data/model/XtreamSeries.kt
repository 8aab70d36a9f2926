package com.solderel.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of get_series.
 */
data class XtreamSeries(
    @SerializedName("name")          val name: String = "",
    @SerializedName("series_id")     val seriesId: Int = 0,
    @SerializedName("cover")         val cover: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null,
    @SerializedName("rating")        val rating: String? = null,
    @SerializedName("category_id")   val categoryId: String? = null
)
