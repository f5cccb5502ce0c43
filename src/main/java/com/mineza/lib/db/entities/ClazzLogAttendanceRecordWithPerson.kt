package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * An attendance record with the person it belongs to.
 */
@Serializable
data class ClazzLogAttendanceRecordWithPerson(
    var attendanceRecord: ClazzLogAttendanceRecord? = null,
    var person: Person? = null,
)
