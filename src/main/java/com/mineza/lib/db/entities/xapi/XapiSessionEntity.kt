package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * An xAPI launch session: who opened which activity, in which course, and until when.
 */
@Serializable
data class XapiSessionEntity(
    var xseUid: Long = 0L,
    var xseAccountPersonUid: Long = 0L,
    var xseActorUid: Long = 0L,
    var xseRegistrationHi: Long = 0L,
    var xseRegistrationLo: Long = 0L,
    var xseClazzUid: Long = 0L,
    var xseCbUid: Long = 0L,
    var xseContentEntryUid: Long = 0L,
    var xseContentEntryVersionUid: Long = 0L,
    var xseRootActivityUid: Long = 0L,
    var xseRootActivityId: String? = null,
    var xseStartTime: Long = 0L,
    var xseExpireTime: Long = 0L,
    var xseCompleted: Boolean = false,
    var xseLastMod: Long = 0L,
)
