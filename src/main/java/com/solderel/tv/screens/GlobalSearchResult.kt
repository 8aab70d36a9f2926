/*
 * Plain value of id, name, type and url strings with an optional logo.
 */
package com.solderel.tv.screens

data class GlobalSearchResult(
    val id: String,
    val name: String,
    val type: String,
    val url: String,
    val logo: String?,
)
