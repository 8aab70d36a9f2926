package com.solderel.tv.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Temporary placeholder until its own issue brings the real screen: shows its name only. */
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenPlaylists: () -> Unit, onClearCache: () -> Unit, onReset: () -> Unit, onOpenProfiles: () -> Unit, onAddProfile: () -> Unit, onEditProfile: (com.solderel.tv.data.storage.TvProfile) -> Unit, onProfilesModeChanged: (Boolean) -> Unit, onTeamLogos: () -> Unit, onParentalControl: () -> Unit, onManageCategories: () -> Unit) {
    Text("SettingsScreen", color = Color.White)
}
