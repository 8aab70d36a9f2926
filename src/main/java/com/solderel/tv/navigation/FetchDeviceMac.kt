/*
 * Returns the device MAC held in preferences, which may be null.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

public suspend fun fetchDeviceMac(prefs: AppPreferences): String? = prefs.getDeviceMac()
