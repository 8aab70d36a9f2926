package com.solderel.tv.screens

/**
 * Signals an HTTP failure, carrying the response [code].
 */
internal class TeamApiException(val code: Int) : Exception("HTTP $code")
