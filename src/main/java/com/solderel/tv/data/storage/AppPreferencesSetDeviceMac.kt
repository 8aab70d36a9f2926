/*
 * Saves the given MAC string unchanged into the mutable preferences it extends.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set the device MAC. */
suspend fun MutablePreferences.setDeviceMac(mac: String) {
    this[AppPreferences.KEY_DEVICE_MAC] = mac
}
