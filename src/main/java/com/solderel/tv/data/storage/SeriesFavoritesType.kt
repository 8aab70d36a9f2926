/*
 * Preserves List<String> past erasure so Gson can turn JSON arrays into string lists.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class SeriesFavoritesType : TypeToken<List<String>>()
