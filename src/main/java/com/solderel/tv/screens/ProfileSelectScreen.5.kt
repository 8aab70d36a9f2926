/*
 * Defines a profile-choosing composable that keeps its profile list, text inputs and selected card
 * as remembered Compose state, plus a private add-profile card that tracks its own focus.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import com.solderel.tv.data.storage.TvProfile

/**
 * Screen for choosing a TV profile, with cards for the existing profiles and one for adding a new one.
 */
@Composable
fun ProfileSelectScreen(
    onSelectProfile: (TvProfile) -> Unit,
    onEditProfile: () -> Unit,
    onConnect: (String) -> Unit,
    onSwitchAccount: () -> Unit,
    onManageProfiles: () -> Unit = {}
) {
    // Starts empty and survives recomposition; assigning a new list makes readers recompose.
    var profiles by remember { mutableStateOf(emptyList<TvProfile>()) }
    var nameInput by remember { mutableStateOf("") }
    var pinInput by remember { mutableStateOf("") }
    // Null means no profile card is selected.
    var selectedCardProfile by remember { mutableStateOf<TvProfile?>(null) }
}

/**
 * Size comes from the caller, with toDp converting raw float values into Dp.
 */
@Composable
private fun AddProfileCard(
    cardWidth: Dp,
    cardHeight: Dp,
    toDp: (Float) -> Dp,
    onClick: () -> Unit
) {
    // Starts unfocused, and each card instance remembers its own flag.
    var isFocused by remember { mutableStateOf(false) }

}
