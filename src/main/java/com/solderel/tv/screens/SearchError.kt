/*
 * Outcome states for a search, including success with no error.
 */
package com.solderel.tv.screens

internal enum class SearchError { NONE, NO_RESULTS, NETWORK, UNEXPECTED }
