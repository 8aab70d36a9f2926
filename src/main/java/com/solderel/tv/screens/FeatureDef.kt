package com.solderel.tv.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file. Data class equality compares key and icon together.
 */
private data class FeatureDef(val key: String, val icon: ImageVector)
