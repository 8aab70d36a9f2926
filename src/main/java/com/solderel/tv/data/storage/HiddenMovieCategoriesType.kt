/*
 * Lets Gson decode a JSON array into a Set<String>, dropping repeated entries.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class HiddenMovieCategoriesType : TypeToken<Set<String>>()
