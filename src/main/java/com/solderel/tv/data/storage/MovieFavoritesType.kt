/*
 * Keeps the generic type List<String> at runtime for Gson to decode JSON arrays.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class MovieFavoritesType : TypeToken<List<String>>()
