/*
 * Supplies Gson the runtime type List<String>, so JSON arrays decode into string lists.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken

class AllWatchProgressIdsType : TypeToken<List<String>>()
