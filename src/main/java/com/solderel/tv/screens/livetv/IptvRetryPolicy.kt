package com.solderel.tv.screens.livetv

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Custom Retry-Policy für 3-Strikes Automatic-Reconnect.
 *
 * Ein fehlgeschlagener Ladevorgang wird bis zu [MAX_RETRIES] mal im Abstand von
 * [RETRY_DELAY_MS] wiederholt, bevor ExoPlayer einen finalen Fehler meldet.
 *
 * Integration in der Media3-MediaSourceFactory:
 *   DefaultMediaSourceFactory(...)
 *       .setLoadErrorHandlingPolicy(IptvRetryPolicy())
 */
@OptIn(UnstableApi::class)
internal class IptvRetryPolicy : DefaultLoadErrorHandlingPolicy(MAX_RETRIES) {

    /**
     * errorCount starts at 1, so errors 1 to 3 wait 2 s and retry. The 4th returns C.TIME_UNSET
     * and the load fails, giving four attempts in total.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // 3-Strikes: erlaube bis zu 3 automatische Reconnects, wartet 2 s dazwischen
        return if (loadErrorInfo.errorCount <= MAX_RETRIES) RETRY_DELAY_MS else C.TIME_UNSET
    }

    /**
     * The same count applies to every data type, including progressive live streams.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = MAX_RETRIES

    companion object {
        const val MAX_RETRIES = 3
        const val RETRY_DELAY_MS = 2_000L // 2 s zwischen Versuchen
    }
}
