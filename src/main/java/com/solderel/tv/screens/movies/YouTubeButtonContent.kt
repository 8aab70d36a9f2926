package com.solderel.tv.screens.movies

import androidx.compose.runtime.Composable

// Inhalt des YouTube-Buttons in der Detailansicht
@Composable
fun YouTubeButtonContent() {
    // The button's whole content is this one icon, with no label.
    YouTubeIcon()
}
