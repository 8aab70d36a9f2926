package com.solderel.tv.screens.livetv

import android.util.Log
import android.util.SparseArray
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsPayloadReader

/**
 * Delegiert alle PES-Reader-Erstellung an [DefaultTsPayloadReaderFactory] und loggt,
 * welcher Reader für welchen Stream-Type gewählt wird.
 *
 * Stream-Types, für die die Default-Factory keinen Reader liefert, werden ignoriert
 * (null); bekannte Video-Types werden dabei separat geloggt.
 */
@OptIn(UnstableApi::class)
internal class IptvTsPayloadReaderFactory(
    private val tsFlags: Int,
) : TsPayloadReader.Factory {

    /**
     * Built with the same flags as this factory, so every reader matches what the default factory
     * would create.
     */
    private val delegate = DefaultTsPayloadReaderFactory(tsFlags)

    /**
     * The initial readers come from the delegate unchanged; only the call is logged.
     */
    override fun createInitialPayloadReaders(): SparseArray<TsPayloadReader> {
        Log.d("ExoAudioDebug", "IptvFactory.createInitialPayloadReaders() aufgerufen ✓")
        return delegate.createInitialPayloadReaders()
    }

    override fun createPayloadReader(
        streamType: Int,
        esInfo: TsPayloadReader.EsInfo,
    ): TsPayloadReader? {
        // For example, streamType 27 is logged as "0x1B".
        val hexType = "0x${streamType.toString(16).uppercase()}"

        // Default-Factory bestimmt den richtigen Reader
        val defaultReader = delegate.createPayloadReader(streamType, esInfo)
        // A reader from the delegate is returned unchanged; this class only adds logging.
        if (defaultReader != null) {
            Log.d("ExoAudioDebug",
                "IptvFactory.createPayloadReader: streamType=$hexType → Default-Reader: ${defaultReader::class.java.simpleName}")
            return defaultReader
        }

        // Default-Factory kennt diesen Typ NICHT
        return when (streamType) {
            // Bekannte Video-Stream-Types: kein Fallback → null
            0x01,                 // MPEG-1 Video
            0x02,                 // MPEG-2 Video
            0x1B,                 // H.264
            0x24,                 // H.265
            0xEA,                 // VC-1
            -> {
                Log.d("ExoAudioDebug",
                    "IptvFactory.createPayloadReader: streamType=$hexType → Video-Type, kein Fallback")
                // Returning null makes TsExtractor skip this elementary stream, so it yields no
                // track.
                null
            }
            // Unbekannter Stream-Type → loggen und null zurückgeben
            else -> {
                // Same result as the video branch; it is only logged as a warning instead of
                // debug.
                Log.w("ExoAudioDebug",
                    "IptvFactory: streamType=$hexType unbekannt → wird IGNORIERT (Fix 1)")
                null
            }
        }
    }
}
