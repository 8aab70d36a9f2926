package com.solderel.tv.screens.livetv

import com.solderel.tv.lib.ParentalControl

/**
 * PARENTAL CONTROL — Record the live categories we saw in this fetch.
 */
internal class RecordSeenCategories(private val catNames: List<String>) {
    suspend operator fun invoke() {
        // The "live" tag scopes these names to live categories.
        ParentalControl.recordSeenCategories("live", catNames)
    }
}
