/*
 * Wraps one suspend read of the saved home counts for the key given at construction and returns
 * the nullable string unchanged.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.storage.AppPreferences

/** يقرأ العدّادات المحفوظة للمفتاح [homeKey]. */
internal class HomeCountsLoader(
    private val prefs: AppPreferences,
    private val homeKey: String,
) {
    suspend fun run(): String? = prefs.getHomeCounts(homeKey)
}
