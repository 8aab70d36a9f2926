/*
 * Team record with id, name, logo and optional watermark logo.
 */
package com.solderel.tv.screens

data class TeamResult(val id: String, val name: String, val logo: String, val wmLogo: String? = null)
