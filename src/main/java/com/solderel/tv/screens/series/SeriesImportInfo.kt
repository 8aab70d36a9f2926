package com.solderel.tv.screens.series

// ── CATEGORY IMPORT STATE ─────────────────────────────────────────────
data class SeriesImportInfo(val status: String, val msg: String = "")
