package com.solderel.tv.screens.movies

import com.google.gson.reflect.TypeToken

/** TypeToken für den jsonArray-Pfad. */
internal object TrendingJsonArrayTypeToken : TypeToken<List<TrendRaw>>()
