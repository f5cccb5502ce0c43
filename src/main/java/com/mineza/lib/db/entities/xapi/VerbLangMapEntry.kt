package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * The display name of an xAPI verb in one language.
 */
@Serializable
data class VerbLangMapEntry(
    var vlmeVerbUid: Long = 0L,
    var vlmeLangHash: Long = 0L,
    var vlmeLangCode: String? = null,
    var vlmeEntryString: String? = null,
    var vlmeLastModified: Long = 0L,
)
