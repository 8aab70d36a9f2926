package com.solderel.tv.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One PRO feature line on the paywall (I18n key and icon). Data class equality compares key and
 * icon together.
 */
internal data class FeatureDef(val key: String, val icon: ImageVector)
