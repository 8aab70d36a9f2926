package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

// ── TypeToken helpers ─────────────────────────────────────────────────────────
class FavoritesType : TypeToken<List<String>>()
