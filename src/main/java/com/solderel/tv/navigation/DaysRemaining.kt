/*
 * Suspending wrapper that returns the days-remaining count stored in AppPreferences.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

suspend fun daysRemaining(prefs: AppPreferences): Int {
    return prefs.getDaysRemaining()
}
