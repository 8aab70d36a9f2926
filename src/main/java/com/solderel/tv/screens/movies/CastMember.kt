package com.solderel.tv.screens.movies

// ── Datenmodell: Besetzung ──────────────────────────────────────
data class CastMember(
    val id: Int = 0,
    val name: String,
    val character: String = "",
    val profilePath: String? = null
)
