package com.solderel.tv.screens

import androidx.compose.runtime.MutableIntState

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n

private suspend fun selectLanguage(prefs: AppPreferences, onLanguageSelected: (String) -> Unit, centerIndex: MutableIntState) {
    // centerIndex must lie within LANGUAGE_LIST, or this throws an index-out-of-bounds exception.
    val lang = LANGUAGE_LIST[centerIndex.intValue]
    // Applied in memory before saving, so if the save throws, the language has already changed but
    // onLanguageSelected never runs.
    I18n.setLanguage(lang.code)
    prefs.setLanguageWithProfile(lang.code)
    // Runs only after the suspending save returns.
    onLanguageSelected(lang.code)
}
