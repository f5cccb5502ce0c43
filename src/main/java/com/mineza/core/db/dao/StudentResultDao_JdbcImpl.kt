package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.StudentResultAndCourseBlockSourcedId
import com.mineza.lib.db.entities.StudentResult
import kotlinx.serialization.builtins.serializer

/**
 * Each query goes through MinezaDatabase, with named parameters given as name-to-value pairs.
 */
class StudentResultDao_JdbcImpl(private val _db: MinezaDatabase) : StudentResultDao() {

    override suspend fun insertListAsync(list: List<StudentResult>) {
        _db.insertList(list, StudentResult.serializer())
    }

    /**
     * A row with the same key is overwritten rather than causing a failure.
     */
    override suspend fun upsertAsync(studentResult: StudentResult) {
        _db.upsert(studentResult, StudentResult.serializer())
    }

    /**
     * The student's results in the course (deleted ones too), when the account person is that
     * student or has an active teacher enrolment (role 1001) in the course. There is no course-block
     * table, so cbSourcedId is the block uid as text (null when 0).
     */
    override suspend fun findByClazzAndStudent(
        clazzUid: Long,
        studentPersonUid: Long,
        accountPersonUid: Long,
    ): List<StudentResultAndCourseBlockSourcedId> = _db.query("""
        SELECT StudentResult.*, CAST(NULLIF(srCourseBlockUid, 0) AS TEXT) AS cbSourcedId
          FROM StudentResult
         WHERE srClazzUid = :clazzUid AND srStudentPersonUid = :studentPersonUid
           AND (:accountPersonUid = :studentPersonUid
                OR EXISTS (SELECT 1 FROM ClazzEnrolment
                            WHERE clazzEnrolmentClazzUid = :clazzUid AND clazzEnrolmentPersonUid = :accountPersonUid
                              AND clazzEnrolmentRole = 1001 AND clazzEnrolmentActive = 1))
         ORDER BY srUid""", StudentResultAndCourseBlockSourcedId.serializer(),
        "clazzUid" to clazzUid, "studentPersonUid" to studentPersonUid, "accountPersonUid" to accountPersonUid)

    /** 0 when no result has that sourcedId. */
    override suspend fun findUidBySourcedId(sourcedId: String): Long =
        _db.queryOne("SELECT srUid FROM StudentResult WHERE srSourcedId = :sourcedId", Long.serializer(),
            "sourcedId" to sourcedId) ?: 0L

    /**
     * EXISTS always yields exactly one row of 0 or 1. The false fallback only covers a null read.
     */
    override suspend fun existsByUid(srUid: Long): Boolean =
        _db.queryOne("SELECT EXISTS (SELECT 1 FROM StudentResult WHERE srUid = :srUid)", Boolean.serializer(),
            "srUid" to srUid) ?: false
}
