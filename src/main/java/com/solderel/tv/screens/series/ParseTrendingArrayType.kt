/*
 * Gson type token so JSON arrays deserialize into typed TrendRawSeries lists.
 */
package com.solderel.tv.screens.series

import com.google.gson.reflect.TypeToken

internal class ParseTrendingArrayType : TypeToken<List<TrendRawSeries>>()
