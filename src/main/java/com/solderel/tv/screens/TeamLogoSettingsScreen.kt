package com.solderel.tv.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Temporary placeholder until its own issue brings the real screen: shows its name only. */
@Composable
fun TeamLogoSettingsScreen(onBack: () -> Unit) {
    Text("TeamLogoSettingsScreen", color = Color.White)
}
