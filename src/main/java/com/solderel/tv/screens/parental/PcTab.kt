package com.solderel.tv.screens.parental

/**
 * Private, so visible only inside this file.
 */
private enum class PcTab { LIVE, MOVIES, SERIES }
