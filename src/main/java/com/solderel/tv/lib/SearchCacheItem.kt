/*
 * Immutable search entry: id, name, nameLower and type are required, while logo and url default to
 * null.
 */
package com.solderel.tv.lib

data class SearchCacheItem(
    val id: String,
    val name: String,
    val nameLower: String,
    val logo: String? = null,
    val url: String? = null,
    val type: String
)
