/*
 * Declares the reads and writes of attendance records for class logs: plain inserts and updates,
 * record lists joined with their persons, and a per-student roster for one log.
 * ClazzLogAttendanceRecordDao_JdbcImpl implements each one with SQL.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.composites.PersonAndClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzLogAttendanceRecordWithPerson

/**
 * Data access for per-person attendance records of a class log (ClazzLogAttendanceRecord).
 */
abstract class ClazzLogAttendanceRecordDao {

    abstract suspend fun insertListAsync(entities: List<ClazzLogAttendanceRecord>)

    abstract fun findByUid(uid: Long): ClazzLogAttendanceRecord?

    abstract suspend fun updateListAsync(entities: List<ClazzLogAttendanceRecord>)

    abstract suspend fun findByClazzLogUid(clazzLogUid: Long): List<ClazzLogAttendanceRecordWithPerson>

    /**
     * The JDBC implementation moves every record of oldClazzLogUid to newClazzLogUid and sets each
     * one's last-changed time to changedTime.
     */
    abstract fun updateRescheduledClazzLogUids(oldClazzLogUid: Long, newClazzLogUid: Long, changedTime: Long)

    abstract suspend fun findByClazzAndTime(
        clazzUid: Long,
        clazzLogUid: Long,
        time: Long,
    ): List<PersonAndClazzLogAttendanceRecord>

    /**
     * Uses the REPLACE strategy, unlike insertListAsync.
     */
    abstract suspend fun upsertListAsync(entityList: List<ClazzLogAttendanceRecord>)

    abstract fun insert(entity: ClazzLogAttendanceRecord): Long

    abstract suspend fun insertAsync(entity: ClazzLogAttendanceRecord): Long

    abstract fun insertList(entityList: List<ClazzLogAttendanceRecord>)

    abstract fun update(entity: ClazzLogAttendanceRecord)
}
