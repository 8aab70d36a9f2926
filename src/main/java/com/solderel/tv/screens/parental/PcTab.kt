package com.solderel.tv.screens.parental

/**
 * Internal, so the screen file can hold the active tab.
 */
internal enum class PcTab { LIVE, MOVIES, SERIES }
