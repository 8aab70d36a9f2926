/*
 * Runs the same preference reset as ClearDataFromClick, but from a key callback. When the center
 * or Enter key is released, it launches the reset in the given scope and reports the event as
 * consumed. That result is returned at once, before the reset finishes. Language and dark mode are
 * read before clearAll so they can be restored afterward.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearDataKeyHandler(
    private val scope: CoroutineScope,
    private val prefs: AppPreferences,
    private val onClearData: () -> Unit,
    private val showClearDataDialog: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override operator fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyUp &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter)
        ) {
            // Launched rather than run inline because invoke is not a suspend function and must
            // return immediately.
            scope.launch {
                // Language and theme survive the reset.
                val currentLang = prefs.getLanguage()
                val isDark = prefs.isDarkMode()
                prefs.clearAll()
                if (currentLang != null) prefs.setLanguage(currentLang)
                prefs.setDarkMode(isDark)
                prefs.setThemeAsked(true)
                ParentalControl.reload()
                showClearDataDialog.value = false
                onClearData()
            }
            true
        } else false
    }
}
