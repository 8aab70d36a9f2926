package com.solderel.tv.screens.livetv

import com.solderel.tv.data.model.EpgEntry

/**
 * Orders XMLTV entries by start time; entries without a parseable start sort last.
 */
internal class XmltvNowNextComparator(private val viewModel: LiveTVViewModel) : Comparator<EpgEntry> {
    override fun compare(o1: EpgEntry, o2: EpgEntry): Int =
        compareValues(
            viewModel.xmltvTimeToMillis(o1.start) ?: Long.MAX_VALUE,
            viewModel.xmltvTimeToMillis(o2.start) ?: Long.MAX_VALUE
        )
}
