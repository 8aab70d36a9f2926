/*
 * Resets stored preferences from a click, keeping language and dark mode, marking the theme
 * question as answered and reloading parental control, then closes the dialog and notifies the
 * caller.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl

internal class ClearDataFromClick(
    private val prefs: AppPreferences,
    private val onClearData: () -> Unit,
    private val showClearDataDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Language and theme survive the reset.
        val currentLang = prefs.getLanguage()
        val isDark = prefs.isDarkMode()
        prefs.clearAll()
        if (currentLang != null) prefs.setLanguage(currentLang)
        prefs.setDarkMode(isDark)
        // Written after clearAll so the wipe cannot undo it.
        prefs.setThemeAsked(true)
        ParentalControl.reload()
        showClearDataDialog.value = false
        onClearData()
    }
}
