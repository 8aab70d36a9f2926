/*
 * Provides a review-request call that does nothing with the Activity it receives.
 */
package com.solderel.tv.util

import android.app.Activity

object AppReview {
    fun maybeRequestReview(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        // Intentionally a no-op.
    }
}
