/*
 * Declares the app's colors as top-level Compose constants written as ARGB hex, and every one has
 * a fully opaque 0xFF alpha byte. The dark set and the light set use matching names, so each darkX
 * has a lightX counterpart. The remaining constants are fixed colors with no light or dark
 * variant, plus gradient triples numbered 1 to 3.
 */
package com.solderel.tv.ui.theme

import androidx.compose.ui.graphics.Color

// Dark mode colors
val darkBg0 = Color(0xFF08080F)
/**
 * From Bg0 to Bg4 the dark backgrounds get lighter step by step.
 */
val darkBg1 = Color(0xFF0E0E1C)
val darkBg2 = Color(0xFF141428)
val darkBg3 = Color(0xFF1C1C34)
val darkBg4 = Color(0xFF242440)
val darkPrimary = Color(0xFF4F8EF7)
val darkPrimaryLight = Color(0xFF7AABFF)
val darkAccent = Color(0xFFE5C842)
val darkTextPrimary = Color(0xFFFFFFFF)
val darkTextSecondary = Color(0xFFF0F0FA)
val darkTextMuted = Color(0xFFC8C8E0)
val darkSuccess = Color(0xFF4CAF50)
val darkWarning = Color(0xFFFF9800)
val darkError = Color(0xFFF44336)
val darkTrial = Color(0xFFFF6B35)
/**
 * This has the same value as lightFocusBorder and ProBadgeGold, but all three are separate
 * constants.
 */
val darkFocusBorder = Color(0xFFD4A820)
val darkYellow = Color(0xFFFACC15)

// Light mode colors
val lightBg0 = Color(0xFFF0F3FA)
/**
 * This is pure white and the lightest background here. From Bg2 to Bg4 the light backgrounds get
 * darker, and Bg0 sits between Bg1 and Bg2.
 */
val lightBg1 = Color(0xFFFFFFFF)
val lightBg2 = Color(0xFFE6EAF5)
val lightBg3 = Color(0xFFCDD3E8)
val lightBg4 = Color(0xFFA0AACB)
val lightPrimary = Color(0xFF2563EB)
val lightPrimaryLight = Color(0xFF3B82F6)
val lightAccent = Color(0xFFD97706)
val lightTextPrimary = Color(0xFF0A0F2A)
val lightTextSecondary = Color(0xFF2A3460)
val lightTextMuted = Color(0xFF6872A0)
val lightSuccess = Color(0xFF16A34A)
/**
 * Same value as lightAccent. These are separate constants, so changing one leaves the other as it
 * is.
 */
val lightWarning = Color(0xFFD97706)
val lightError = Color(0xFFDC2626)
val lightTrial = Color(0xFFEA580C)
val lightFocusBorder = Color(0xFFD4A820)
val lightYellow = Color(0xFFCA8A04)

// Static constants
val SplashBg = Color(0xFF0D1320)
val OnboardingBg = Color(0xFF0A0A0F)
val ProBadgeGold = Color(0xFFD4A820)
val ProBadgeDarkBg = Color(0xFF1A1000)

// Gradient colors
val GradLiveTv1 = Color(0xFF1565C0)
val GradLiveTv2 = Color(0xFF2196F3)
val GradLiveTv3 = Color(0xFF42A5F5)

val GradMovies1 = Color(0xFFBF360C)
val GradMovies2 = Color(0xFFE64A19)
val GradMovies3 = Color(0xFFFF7043)

val GradSeries1 = Color(0xFF6A1B9A)
val GradSeries2 = Color(0xFF8E24AA)
val GradSeries3 = Color(0xFFBA68C8)

val GradSettings1 = Color(0xFF0B4D3A)
val GradSettings2 = Color(0xFF1A7A5A)
val GradSettings3 = Color(0xFF2ECC8F)

val GradTvGuide1 = Color(0xFF004D40)
val GradTvGuide2 = Color(0xFF00796B)
val GradTvGuide3 = Color(0xFF26A69A)

val GradAi1 = Color(0xFF2D1B69)
val GradAi2 = Color(0xFF4F46E5)
val GradAi3 = Color(0xFF6D28D9)

val GradRefresh1 = Color(0xFF0D2B4E)
/**
 * This differs from GradLiveTv1 only in the green byte, 0x64 against 0x65.
 */
val GradRefresh2 = Color(0xFF1564C0)
val GradRefresh3 = Color(0xFF1E88E5)
