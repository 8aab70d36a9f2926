/*
 * Process-wide bus for profile id changes: emit calls tryEmit with one spare buffer slot, so it
 * never suspends, and it drops the id when nobody subscribes or the slot is full.
 */
package com.solderel.tv.data.storage

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ProfileEvents {
    private val _profileChanged = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val profileChanged: SharedFlow<String> = _profileChanged.asSharedFlow()
    fun emit(newProfileId: String) { _profileChanged.tryEmit(newProfileId) }
}
