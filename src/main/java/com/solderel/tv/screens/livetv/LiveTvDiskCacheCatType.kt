/*
 * Gson type token that lets a cached category list decode with its generic element type.
 */
package com.solderel.tv.screens.livetv

import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.model.CatItem

internal class LiveTvDiskCacheCatType : TypeToken<List<CatItem>>()
