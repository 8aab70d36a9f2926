/*
 * One chat entry; results and intent default to empty when omitted.
 */
package com.solderel.tv.screens

data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val results: List<ChatResult> = emptyList(),
    val intent: String = "",
)
