/*
 * Declares StudentResult storage (list insert, single upsert), a course-and-student read that
 * pairs each result with a course-block sourcedId, and lookups by sourcedId and by uid.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.composites.StudentResultAndCourseBlockSourcedId
import com.mineza.lib.db.entities.StudentResult

/**
 * Data access for students' results (StudentResult).
 */
abstract class StudentResultDao {

    abstract suspend fun insertListAsync(list: List<StudentResult>)

    abstract suspend fun upsertAsync(studentResult: StudentResult)

    abstract suspend fun findByClazzAndStudent(
        clazzUid: Long,
        studentPersonUid: Long,
        accountPersonUid: Long,
    ): List<StudentResultAndCourseBlockSourcedId>

    /**
     * The JDBC version returns 0, not null, when nothing matches.
     */
    abstract suspend fun findUidBySourcedId(sourcedId: String): Long

    abstract suspend fun existsByUid(srUid: Long): Boolean
}
