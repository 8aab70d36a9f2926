/*
 * Builds the language row of the settings list. Reading currentLang inside Content makes the row
 * recompose when the language changes. A press records "language" as the last focused settings
 * item, then sets both modal flags: langModalWasOpen and showLangModal.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.ui.theme.KenanColors

/** Language row (LazyListScope.item lambda). */
internal class LanguageRowItem(
    private val requester: FocusRequester,
    private val colors: KenanColors,
    private val currentLang: MutableState<String>,
    private val langModalWasOpen: MutableState<Boolean>,
    private val showLangModal: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val currentLangValue = currentLang.value
        // Remembered without keys, so the row keeps one lambda instance that only writes the
        // constructor's state holders.
        val onOpenLanguageModal = remember {
            {
                settingsLastFocused = "language"
                langModalWasOpen.value = true
                showLangModal.value = true
            }
        }
        SettingsLanguageRow(
            currentLang = currentLangValue,
            requester = requester,
            onOpenLanguageModal = onOpenLanguageModal,
            colors = colors,
        )
    }
}
