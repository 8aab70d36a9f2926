package com.solderel.tv.screens

import android.content.Context
import com.solderel.tv.data.model.PlaylistData

/** يتحقق من وجود قائمة أفلام مخزّنة طازجة لهذه القائمة. */
private class FreshMoviesCheck(
    private val context: Context,
    private val playlist: PlaylistData,
) {
    suspend fun run(): Boolean = hasFreshMoviesCache(context, playlist)
}
