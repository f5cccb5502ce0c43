package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * The enrolment of one person in one course, with a role and the time span it covers.
 */
@Serializable
open class ClazzEnrolment(
    var clazzEnrolmentUid: Long = 0L,
    var clazzEnrolmentPersonUid: Long = 0L,
    var clazzEnrolmentClazzUid: Long = 0L,
    var clazzEnrolmentRole: Int = 0,
    var clazzEnrolmentDateJoined: Long = 0L,
    var clazzEnrolmentDateLeft: Long = 0L,
    var clazzEnrolmentOutcome: Int = 0,
    var clazzEnrolmentLeavingReasonUid: Long = 0L,
    var clazzEnrolmentAttendancePercentage: Float = 0f,
    var clazzEnrolmentActive: Boolean = false,
    var clazzEnrolmentLct: Long = 0L,
)
