package com.solderel.tv.data.api

/**
 * Gson skips these defaults, so JSON fields that are absent arrive as null.
 */
data class MagicChatResponse(
    val message: String,
    val intent: String? = null,
    val search_terms: List<String> = emptyList()
)
