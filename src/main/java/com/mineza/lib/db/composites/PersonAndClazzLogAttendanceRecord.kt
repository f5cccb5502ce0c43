package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.ClazzLogAttendanceRecord
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.Serializable

/**
 * A person with their picture and attendance record for one ClazzLog.
 */
@Serializable
data class PersonAndClazzLogAttendanceRecord(
    var person: Person? = null,
    var personPicture: PersonPicture? = null,
    var attendanceRecord: ClazzLogAttendanceRecord? = null,
)
