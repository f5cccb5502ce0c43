/*
 * Declares reads and writes of group membership rows, which place a person into a numbered group
 * within a group set. It also declares listings of a course's students and enrolments, and
 * CourseGroupMemberDao_JdbcImpl implements all of them.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.composites.CourseGroupMemberAndPerson
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.CourseGroupMemberAndName
import kotlinx.coroutines.flow.Flow

/**
 * Data access for membership of course groups within a group set (CourseGroupMember).
 */
abstract class CourseGroupMemberDao {

    abstract suspend fun findByGroupSetUidAsync(groupSetUid: Long): List<CourseGroupMember>

    /**
     * The JDBC class never returns null here: with no row it hands back a new, unsaved member for
     * that set and person.
     */
    abstract suspend fun findByPersonUid(groupSetUid: Long, studentUid: Long): CourseGroupMember

    abstract suspend fun insertListAsync(entityList: List<CourseGroupMember>)

    abstract suspend fun updateListAsync(entityList: List<CourseGroupMember>)

    abstract suspend fun findByCourseGroupSetAndClazz(
        cgsUid: Long,
        clazzUid: Long,
        time: Long,
        activeFilter: Int,
        accountPersonUid: Long,
    ): List<CourseGroupMemberAndName>

    /**
     * Flow form of findByCourseGroupSetAndClazz, with the same arguments and ordering.
     */
    abstract fun findByCourseGroupSetAndClazzAsFlow(
        cgsUid: Long,
        clazzUid: Long,
        time: Long,
        activeFilter: Int,
        accountPersonUid: Long,
    ): Flow<List<CourseGroupMemberAndName>>

    /**
     * Despite the name, this is a one-shot suspend read that returns a List, not a Flow.
     */
    abstract suspend fun findByCourseGroupSetAndClazzAsFlowPersons(clazzUid: Long, cgsUid: Long): List<PersonAndPicture>

    abstract suspend fun findByCourseGroupSetAndClazzAsFlowEnrolments(
        clazzUid: Long,
        cgsUid: Long,
    ): List<ClazzEnrolment>

    abstract suspend fun upsertListAsync(list: List<CourseGroupMember>)

    /**
     * groupNum is the group's number within the set, not a row uid.
     */
    abstract suspend fun findByCourseGroupSetAndGroupNumAsync(
        courseGroupSetUid: Long,
        groupNum: Int,
        clazzUid: Long,
        assignmentUid: Long,
        accountPersonUid: Long,
    ): List<CourseGroupMemberAndPerson>

    abstract fun insert(entity: CourseGroupMember): Long

    abstract suspend fun insertAsync(entity: CourseGroupMember): Long

    abstract fun insertList(entityList: List<CourseGroupMember>)

    abstract fun update(entity: CourseGroupMember)
}
