package com.solderel.tv

/** A message pushed to the device, shown as a dialog over any screen. */
data class InAppMessage(val title: String, val body: String)
