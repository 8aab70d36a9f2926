/*
 * Stores the profiles mode as enabled, then notifies the host.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.storage.AppPreferences

internal suspend fun runProfileEnable(prefs: AppPreferences, onEnable: () -> Unit) {
    prefs.setProfilesMode("enabled")
    onEnable()
}
