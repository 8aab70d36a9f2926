/*
 * Runtime Set<String> type for Gson, so decoded JSON arrays lose duplicate strings.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class HiddenSeriesCategoriesType : TypeToken<Set<String>>()
