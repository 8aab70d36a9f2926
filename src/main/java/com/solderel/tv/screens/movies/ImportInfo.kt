/*
 * Carries an import status, with an optional message and channel count.
 */
package com.solderel.tv.screens.movies

data class ImportInfo(val status: String, val msg: String = "", val channels: Int = 0)
