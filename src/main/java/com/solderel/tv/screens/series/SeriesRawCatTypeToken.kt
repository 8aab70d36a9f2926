/*
 * A Gson type token for List<SeriesRawCatItem>, so lists deserialize with their element type.
 */
package com.solderel.tv.screens.series

import com.google.gson.reflect.TypeToken

internal class SeriesRawCatTypeToken : TypeToken<List<SeriesRawCatItem>>()
