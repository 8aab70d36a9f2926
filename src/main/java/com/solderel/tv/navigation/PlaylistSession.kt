package com.solderel.tv.navigation

import com.solderel.tv.lib.ParentalControl

/**
 * Playlist-scoped PIN state: a new playlist or profile ends the unlocked PIN session, so locked
 * categories ask for the PIN again.
 */
object PlaylistSession {
    suspend fun resetPinBlock() = ParentalControl.clearPinSession()
}
