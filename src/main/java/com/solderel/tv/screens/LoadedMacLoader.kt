/*
 * Reads the stored device MAC from AppPreferences, which may be null.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.storage.AppPreferences

internal suspend fun loadedMacValue(prefs: AppPreferences): String? = prefs.getDeviceMac()
