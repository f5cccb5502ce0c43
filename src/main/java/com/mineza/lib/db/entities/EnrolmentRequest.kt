package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person's request to join a course, pending approval.
 */
@Serializable
data class EnrolmentRequest(
    var erUid: Long = 0L,
    var erClazzUid: Long = 0L,
    var erClazzName: String? = null,
    var erPersonUid: Long = 0L,
    var erPersonFullname: String? = null,
    var erRole: Int = 0,
    var erRequestTime: Long = 0L,
    var erStatus: Int = 0,
    var erStatusSetByPersonUid: Long = 0L,
    var erDeleted: Boolean = false,
    var erLct: Long = 0L,
)
