/*
 * Gives Gson the runtime type Set<String>, so duplicate JSON entries collapse into one.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class HiddenLiveTvCategoriesType : TypeToken<Set<String>>()
