/*
 * Suspending wrapper that returns the paid flag read from AppPreferences.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

suspend fun isPaid(prefs: AppPreferences): Boolean {
    return prefs.getIsPaid()
}
