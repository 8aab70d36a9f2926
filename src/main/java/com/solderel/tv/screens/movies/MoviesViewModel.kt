package com.solderel.tv.screens.movies

private const val COLS = 5
private const val CACHE_VER = "v2"
/**
 * 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
 */
private const val CACHE_TTL_MS = 24 * 60 * 60 * 1000L
