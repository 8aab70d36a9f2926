package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n

/**
 * Saves the chosen language, applies it, and closes the language modal.
 */
internal suspend fun applyLanguageChange(
    prefs: AppPreferences,
    lang: String,
    onLanguageChange: () -> Unit,
    currentLang: MutableState<String>,
    showLangModal: MutableState<Boolean>,
) {
    // Saved first; if this throws, the language, state and modal stay unchanged.
    prefs.setLanguageWithProfile(lang)
    I18n.setLanguage(lang)
    currentLang.value = lang
    showLangModal.value = false
    onLanguageChange()
}
