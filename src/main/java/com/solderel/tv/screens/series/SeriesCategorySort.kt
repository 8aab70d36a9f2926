package com.solderel.tv.screens.series

// ── CATEGORY SORT ─────────────────────────────────────────────────────
enum class SeriesCategorySort { DEFAULT, AZ, ZA, COUNT, NEU, CUSTOM }
