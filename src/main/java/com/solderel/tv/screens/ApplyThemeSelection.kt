/*
 * Persists the selected dark-mode flag, marks the theme prompt as answered, and only then passes
 * the flag to the callback.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences

suspend fun applyThemeSelection(
    prefs: AppPreferences,
    onThemeSelected: (Boolean) -> Unit,
    selectedDark: MutableState<Boolean>,
) {
    prefs.setDarkModeWithProfile(selectedDark.value)
    prefs.setThemeAsked(true)
    onThemeSelected(selectedDark.value)
}
