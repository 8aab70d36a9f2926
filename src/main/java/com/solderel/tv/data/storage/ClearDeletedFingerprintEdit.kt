/*
 * DataStore edit step that drops only the KEY_DELETED_FP entry and leaves other keys intact.
 */
package com.solderel.tv.data.storage

import androidx.datastore.preferences.core.MutablePreferences

    suspend fun clearDeletedFingerprintEdit(preferences: MutablePreferences) { preferences.remove(AppPreferences.KEY_DELETED_FP) }
