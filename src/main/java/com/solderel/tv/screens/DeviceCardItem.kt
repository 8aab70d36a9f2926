/*
 * Shows the device card as a lazy-list item. Content reads the MAC, the paid flag and the
 * remaining days from shared state, so any write to those values recomposes the card. The item
 * itself never changes them.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solderel.tv.ui.theme.KenanColors

/** Device card item (LazyListScope.item lambda). No lambda parameters. */
internal class DeviceCardItem(
    private val colors: KenanColors,
    private val mac: MutableState<String>,
    private val isPaid: MutableState<Boolean>,
    private val daysRemaining: MutableState<Int>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsDeviceCard(
            mac = mac.value,
            isPaid = isPaid.value,
            daysRemaining = daysRemaining.value,
            colors = colors,
        )
    }
}
