package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * The attendance of one person at one course occurrence (ClazzLog).
 */
@Serializable
data class ClazzLogAttendanceRecord(
    var clazzLogAttendanceRecordUid: Long = 0L,
    var clazzLogAttendanceRecordClazzLogUid: Long = 0L,
    var clazzLogAttendanceRecordPersonUid: Long = 0L,
    var clazzLogAttendanceRecordStatus: Int = 0,
    var clazzLogAttendanceRecordLastChangedTime: Long = 0L,
)
