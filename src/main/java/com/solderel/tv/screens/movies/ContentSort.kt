/*
 * Names the three orders in which content can be sorted.
 */
package com.solderel.tv.screens.movies

enum class ContentSort { DEFAULT, TOP_RATED, NEWLY_ADDED }
