package com.solderel.tv.data.api

/**
 * Every parameter has a default, so Gson uses the no-argument constructor and JSON fields that are absent keep these defaults.
 */
data class MagicChatResponse(
    val message: String = "",
    val intent: String? = null,
    val search_terms: List<String> = emptyList()
)
