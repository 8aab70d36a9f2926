/*
 * Carries the erased generic type List<Int> so Gson can decode JSON arrays into it.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class ActivePlaylistsType : TypeToken<List<Int>>()
