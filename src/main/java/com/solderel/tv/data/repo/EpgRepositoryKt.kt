package com.solderel.tv.data.repo

import com.solderel.tv.data.db.entity.EpgProgrammeEntity
import com.solderel.tv.data.model.EpgEntry

/** Internal row → domain mapping; the storage start/end raw strings map directly. */
internal fun EpgProgrammeEntity.toEpgEntry(): EpgEntry = EpgEntry(
    title,
    startRaw,
    endRaw,
    description
)
