package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * One language's value of a language-map property (name, description, interaction choice) of an xAPI activity.
 */
@Serializable
data class ActivityLangMapEntry(
    var almeActivityUid: Long = 0L,
    var almeHash: Long = 0L,
    var almePropName: String? = null,
    var almeLangCode: String? = null,
    var almeValue: String? = null,
    var almeAieHash: Long = 0L,
    var almeLastMod: Long = 0L,
)
