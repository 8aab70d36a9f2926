package com.solderel.tv.screens

// Main API response object
private data class MagicChatApiResponse(
    val message: String, // Response message
    val searchTerms: List<String>, // Array of search terms
    val intent: String, // User intent
    val termPosters: Map<String, String> = emptyMap(), // Poster images for search terms
    val requestsRemaining: Int? = null,
    val requestsLimit: Int? = null
)
