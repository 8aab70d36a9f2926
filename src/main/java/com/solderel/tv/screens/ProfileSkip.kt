/*
 * Stores the profiles mode as skipped, then notifies the host.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.storage.AppPreferences

internal suspend fun runProfileSkip(prefs: AppPreferences, onSkip: () -> Unit) {
    prefs.setProfilesMode("skipped")
    onSkip()
}
