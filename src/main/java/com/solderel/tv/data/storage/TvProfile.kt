package com.solderel.tv.data.storage

// ── Profil-Daten ──
data class TvProfile(
    val id: String,
    val name: String,
    val avatarId: String = "av_01",
    val language: String = "de",
    val isDark: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    // PIN-geschützt?
    val isPinProtected: Boolean = false,
    val pin: String? = null,
)
