/*
 * Immutable value holding a label key, an icon vector and a query key.
 */
package com.solderel.tv.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Chip(val labelKey: String, val iconVector: ImageVector, val queryKey: String)
