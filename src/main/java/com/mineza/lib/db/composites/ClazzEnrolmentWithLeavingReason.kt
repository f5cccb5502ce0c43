package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.LeavingReason
import kotlinx.serialization.Serializable

/**
 * Enrolment with the reason the person left the course; null when none is recorded.
 */
@Serializable
class ClazzEnrolmentWithLeavingReason(
    var leavingReason: LeavingReason? = null,
) : ClazzEnrolment()
