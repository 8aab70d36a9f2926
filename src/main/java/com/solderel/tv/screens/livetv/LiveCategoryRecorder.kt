/*
 * Reports the distinct non-blank group names of the given channels to ParentalControl under
 * "live".
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.Channel
import com.solderel.tv.lib.ParentalControl

private suspend fun recordLiveCategories(channels: List<Channel>) {
    ParentalControl.recordSeenCategories("live", channels.mapNotNull { it.group?.ifBlank { null } }.distinct())
}
