/*
 * Places the Enable Profiles row in a lazy list. It passes the colours and the caller's callback
 * straight through, without wrapping the callback or touching any shared state.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solderel.tv.ui.theme.KenanColors

/** "Enable Profiles" row item (LazyListScope.item lambda). */
internal class EnableProfilesRowItem(
    private val colors: KenanColors,
    private val onEnableProfiles: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsEnableProfilesRow(
            colors = colors,
            onEnableProfiles = onEnableProfiles,
        )
    }
}
