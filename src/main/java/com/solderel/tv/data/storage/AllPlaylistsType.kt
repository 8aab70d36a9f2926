/*
 * Keeps List<PlaylistData> available at runtime so Gson builds each array element as a
 * PlaylistData.
 */
package com.solderel.tv.data.storage

import com.google.gson.reflect.TypeToken
import com.solderel.tv.data.model.PlaylistData

class AllPlaylistsType : TypeToken<List<PlaylistData>>()
