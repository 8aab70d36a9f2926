/*
 * Fixed set of five stage states, PENDING through ERROR.
 */
package com.solderel.tv.screens

internal enum class StageStatus { PENDING, LOADING, DONE, WARNING, ERROR }
