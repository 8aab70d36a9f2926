/*
 * Enum of three content sections: live, movies and series.
 */
package com.solderel.tv.screens

internal enum class CatMgrTab { LIVE, MOVIES, SERIES }
