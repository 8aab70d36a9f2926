package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken for decoding the stored id list in [AppPreferences.registerWatchId].
 */
internal class WatchIdListType : TypeToken<List<String>>()
