/*
 * Implements ClazzDao by passing each method's SQL and a kotlinx serializer for its result type to
 * MinezaDatabase, which binds the named :parameters from the name-to-value pairs. Suspend methods
 * return one row or a list, the Flow methods come from queryOneFlow, and the course list comes
 * from queryPagingSource. Gated queries splice the condition returned by
 * CoursePermissionDao_JdbcImpl.hasPermissionSql into WHERE, with accountPersonUid bound alongside.
 * The permission is either the caller's value bound as :permission or PERMISSION_COURSE_VIEW
 * written into the SQL text. Terminology and picture are LEFT JOINed, so a course without them
 * still yields a row.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_COURSE_VIEW
import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.hasPermissionSql
import com.mineza.lib.db.composites.ClazzAndDetailPermissions
import com.mineza.lib.db.composites.ClazzAndDisplayDetails
import com.mineza.lib.db.composites.ClazzNameAndTerminology
import com.mineza.lib.db.composites.ClazzWithHolidayCalendarAndAndTerminology
import com.mineza.lib.db.composites.ClazzWithListDisplayDetails
import com.mineza.lib.db.entities.Clazz
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Keeps no state besides _db, and every SQL string, including the hasPermissionSql fragment, is
 * built on each call. Worked case for the filter test in findClazzesWithPermission: with filter 1
 * and currentTime 500, courses with clazzEndTime 0 or 600 pass and one ending at 400 is dropped,
 * because (:filter = 1) must equal the "not ended" test. Filter 2 flips this, and any other filter
 * value skips the test.
 */
class ClazzDao_JdbcImpl(private val _db: MinezaDatabase) : ClazzDao() {

    /**
     * Exact match on clazzCode. The result is null when no course has that code.
     */
    override suspend fun findByClazzCode(code: String): Clazz? =
        _db.queryOne("SELECT * FROM Clazz WHERE clazzCode = :code", Clazz.serializer(), "code" to code)

    /**
     * Primary-key lookup, null when no course has uid.
     */
    override suspend fun findByUidAsync(uid: Long): Clazz? =
        _db.queryOne("SELECT * FROM Clazz WHERE clazzUid = :uid", Clazz.serializer(), "uid" to uid)

    /**
     * Same lookup as findByUidAsync, returned as a Flow whose value is null while no course has
     * uid.
     */
    override fun findByUidAsFlow(uid: Long): Flow<Clazz?> =
        _db.queryOneFlow("SELECT * FROM Clazz WHERE clazzUid = :uid", Clazz.serializer(), "uid" to uid)

    /**
     * Joins the holiday calendar through clazzHolidayUMCalendarUid, terminology through
     * clazzTerminologyUid and the picture through the course uid itself. All three are LEFT JOINs,
     * so the course is returned even when any of them is missing, and the result is null only when
     * no course has uid.
     */
    override suspend fun findByUidWithHolidayCalendarAsync(uid: Long): ClazzWithHolidayCalendarAndAndTerminology? =
        _db.queryOne("""
            SELECT Clazz.*, HolidayCalendar.*, CourseTerminology.*, CoursePicture.*
              FROM Clazz
              LEFT JOIN HolidayCalendar ON HolidayCalendar.umCalendarUid = Clazz.clazzHolidayUMCalendarUid
              LEFT JOIN CourseTerminology ON CourseTerminology.ctUid = Clazz.clazzTerminologyUid
              LEFT JOIN CoursePicture ON CoursePicture.coursePictureUid = Clazz.clazzUid
             WHERE Clazz.clazzUid = :uid""",
            ClazzWithHolidayCalendarAndAndTerminology.serializer(), "uid" to uid)

    /**
     * Courses in which the person holds [permission], whose name contains [searchQuery], not in
     * [excludeSelectedClazzList]; [filter]: 0 all, 1 not ended at [currentTime], 2 ended by then. [sortOrder]: 2 name
     * descending, 3 start time ascending, 4 start time descending, else name ascending. Each row carries the
     * person's enrolment in the course active at [currentTime] (latest joined), if any.
     */
    override fun findClazzesWithPermission(
        searchQuery: String,
        accountPersonUid: Long,
        excludeSelectedClazzList: List<Long>,
        sortOrder: Int,
        filter: Int,
        currentTime: Long,
        permission: Long,
    ): PagingSource<Int, ClazzWithListDisplayDetails> = _db.queryPagingSource("""
        SELECT Clazz.*, ClazzEnrolment.*, CourseTerminology.*, CoursePicture.*
          FROM Clazz
          LEFT JOIN ClazzEnrolment ON ClazzEnrolment.clazzEnrolmentUid =
                    (SELECT _e.clazzEnrolmentUid FROM ClazzEnrolment _e
                      WHERE _e.clazzEnrolmentClazzUid = Clazz.clazzUid
                        AND _e.clazzEnrolmentPersonUid = :accountPersonUid
                        AND _e.clazzEnrolmentActive = 1
                        AND _e.clazzEnrolmentDateJoined <= :currentTime
                        AND (_e.clazzEnrolmentDateLeft = 0 OR _e.clazzEnrolmentDateLeft > :currentTime)
                      ORDER BY _e.clazzEnrolmentDateJoined DESC LIMIT 1)
          LEFT JOIN CourseTerminology ON CourseTerminology.ctUid = Clazz.clazzTerminologyUid
          LEFT JOIN CoursePicture ON CoursePicture.coursePictureUid = Clazz.clazzUid
         WHERE ${hasPermissionSql("Clazz.clazzUid", ":permission")}
           AND COALESCE(Clazz.clazzName, '') LIKE '%' || :searchQuery || '%'
           AND Clazz.clazzUid NOT IN (:excludeSelectedClazzList)
           AND (:filter NOT IN (1, 2)
                OR (:filter = 1) = (Clazz.clazzEndTime = 0 OR Clazz.clazzEndTime > :currentTime))
         ORDER BY CASE WHEN :sortOrder = 2 THEN Clazz.clazzName END DESC,
                  CASE WHEN :sortOrder = 3 THEN Clazz.clazzStartTime END ASC,
                  CASE WHEN :sortOrder = 4 THEN Clazz.clazzStartTime END DESC,
                  Clazz.clazzName, Clazz.clazzUid""",
        ClazzWithListDisplayDetails.serializer(), "searchQuery" to searchQuery,
        "accountPersonUid" to accountPersonUid, "excludeSelectedClazzList" to excludeSelectedClazzList,
        "sortOrder" to sortOrder, "filter" to filter, "currentTime" to currentTime, "permission" to permission)

    /** The course, or null when the person may not view it (no permission flags are carried). */
    override fun clazzAndDetailPermissionsAsFlow(
        accountPersonUid: Long,
        clazzUid: Long,
    ): Flow<ClazzAndDetailPermissions?> = _db.queryOneFlow("""
        SELECT Clazz.* FROM Clazz
         WHERE Clazz.clazzUid = :clazzUid
           AND ${hasPermissionSql("Clazz.clazzUid", "$PERMISSION_COURSE_VIEW")}""",
        ClazzAndDetailPermissions.serializer(), "accountPersonUid" to accountPersonUid, "clazzUid" to clazzUid)

    /** The course with terminology and picture, or null when the person may not view it. */
    override fun getClazzWithDisplayDetails(
        clazzUid: Long,
        currentTime: Long,
        accountPersonUid: Long,
    ): Flow<ClazzAndDisplayDetails?> = _db.queryOneFlow("""
        SELECT Clazz.*, CourseTerminology.*, CoursePicture.*
          FROM Clazz
          LEFT JOIN CourseTerminology ON CourseTerminology.ctUid = Clazz.clazzTerminologyUid
          LEFT JOIN CoursePicture ON CoursePicture.coursePictureUid = Clazz.clazzUid
         WHERE Clazz.clazzUid = :clazzUid
           AND ${hasPermissionSql("Clazz.clazzUid", "$PERMISSION_COURSE_VIEW")}""",
        ClazzAndDisplayDetails.serializer(), "clazzUid" to clazzUid, "accountPersonUid" to accountPersonUid)

    /**
     * Reads just the name, aliased as clazzName, plus the terminology columns. Unlike
     * getClazzWithDisplayDetails, it applies no permission condition, so it depends only on
     * clazzUid.
     */
    override fun getClazzNameAndTerminologyAsFlow(clazzUid: Long): Flow<ClazzNameAndTerminology?> =
        _db.queryOneFlow("""
            SELECT Clazz.clazzName AS clazzName, CourseTerminology.*
              FROM Clazz
              LEFT JOIN CourseTerminology ON CourseTerminology.ctUid = Clazz.clazzTerminologyUid
             WHERE Clazz.clazzUid = :clazzUid""",
            ClazzNameAndTerminology.serializer(), "clazzUid" to clazzUid)

    /**
     * Reads the single clazzTimeZone column through a nullable String serializer. A missing course
     * and a course whose time zone is NULL both give null.
     */
    override suspend fun getClazzTimeZoneByClazzUidAsync(clazzUid: Long): String? =
        _db.queryOne("SELECT clazzTimeZone FROM Clazz WHERE clazzUid = :clazzUid", String.serializer().nullable,
            "clazzUid" to clazzUid)

    /**
     * Matches names exactly through IN on the list bound as :names. A name given twice does not
     * duplicate rows, but several courses sharing one name are all returned.
     */
    override suspend fun getCoursesByName(names: List<String>): List<Clazz> =
        _db.query("SELECT * FROM Clazz WHERE clazzName IN (:names)", Clazz.serializer(), "names" to names)

    /** Courses the account person may view; when [filterByEnrolledMemberPersonUid] ≠ 0, only those that person is enrolled in. */
    override suspend fun findOneRosterUserClazzes(
        accountPersonUid: Long,
        filterByEnrolledMemberPersonUid: Long,
    ): List<Clazz> = _db.query("""
        SELECT Clazz.* FROM Clazz
         WHERE ${hasPermissionSql("Clazz.clazzUid", "$PERMISSION_COURSE_VIEW")}
           AND (:filterByEnrolledMemberPersonUid = 0
                OR EXISTS (SELECT 1 FROM ClazzEnrolment
                            WHERE clazzEnrolmentClazzUid = Clazz.clazzUid AND clazzEnrolmentActive = 1
                              AND clazzEnrolmentPersonUid = :filterByEnrolledMemberPersonUid))
         ORDER BY Clazz.clazzUid""",
        Clazz.serializer(), "accountPersonUid" to accountPersonUid,
        "filterByEnrolledMemberPersonUid" to filterByEnrolledMemberPersonUid)
}
