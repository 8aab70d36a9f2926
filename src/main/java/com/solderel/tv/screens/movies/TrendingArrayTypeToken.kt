package com.solderel.tv.screens.movies

import com.google.gson.reflect.TypeToken

/** TypeToken für das Trending-Array-Format. */
internal object TrendingArrayTypeToken : TypeToken<List<TrendRaw>>()
