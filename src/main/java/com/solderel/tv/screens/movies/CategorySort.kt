/*
 * Names the six orders in which categories can be sorted.
 */
package com.solderel.tv.screens.movies

enum class CategorySort { DEFAULT, AZ, ZA, COUNT, NEU, CUSTOM }
