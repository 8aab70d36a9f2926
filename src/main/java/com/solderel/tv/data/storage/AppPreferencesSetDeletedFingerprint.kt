/*
 * Records the fingerprint string in the preferences, replacing any earlier value under that key.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Set the deleted fingerprint. */
suspend fun MutablePreferences.setDeletedFingerprint(fingerprint: String) {
    this[AppPreferences.KEY_DELETED_FP] = fingerprint
}
