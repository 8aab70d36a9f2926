/*
 * Holds at most one in-app message as observable state: post replaces any current message and
 * dismiss clears it back to null.
 */
package com.solderel.tv

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object InAppMessageBus {
    private val _current = MutableStateFlow<InAppMessage?>(null)
    val current: StateFlow<InAppMessage?> = _current.asStateFlow()
    fun post(title: String, body: String) { _current.value = InAppMessage(title, body) }
    fun dismiss() { _current.value = null }
}
