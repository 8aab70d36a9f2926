package com.solderel.tv.screens

/**
 * One result item in a chat message; logo defaults to null.
 */
data class ChatResult(
    val id: String,
    val name: String,
    val type: String,
    val url: String,
    val logo: String? = null,
)
