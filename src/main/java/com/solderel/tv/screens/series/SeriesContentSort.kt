package com.solderel.tv.screens.series

// ── CONTENT SORT ─────────────────────────────────────────────────────
enum class SeriesContentSort { DEFAULT, TOP_RATED, NEWLY_ADDED }
