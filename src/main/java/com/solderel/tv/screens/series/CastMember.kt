package com.solderel.tv.screens.series

// ── CAST MEMBER MODEL ─────────────────────────────────────────────────
data class CastMember(
    val id:          Int,
    val name:        String,
    val character:   String,
    val profilePath: String?    // actor photo path, may be null
)
