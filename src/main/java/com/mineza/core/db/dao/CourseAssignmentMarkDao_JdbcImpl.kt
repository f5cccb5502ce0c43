/*
 * Reads assignment marks together with the first and last names of the person who gave each mark.
 * The submitter is either a given uid or is derived from an account person through AssignmentSql's
 * submitter CTE and MY_SUBMITTER expression. Two methods return Flows of marks ordered newest
 * first, with camUid breaking ties on camLct. The third lists the marker persons with their
 * pictures.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.core.db.dao.AssignmentSql.MY_SUBMITTER
import com.mineza.core.db.dao.AssignmentSql.OF_ASSIGNMENT
import com.mineza.core.db.dao.AssignmentSql.submittersCte
import com.mineza.lib.db.composites.CourseAssignmentMarkAndMarkerName
import com.mineza.lib.db.composites.PersonAndPicture
import kotlinx.coroutines.flow.Flow

class CourseAssignmentMarkDao_JdbcImpl(private val _db: MinezaDatabase) : CourseAssignmentMarkDao() {

    /** Marks given to the person's submitter (the person, or their group), newest first. */
    override fun getAllMarksForUserAsFlow(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentMarkAndMarkerName>> = _db.queryFlow("""${submittersCte(OF_ASSIGNMENT)}
        SELECT CourseAssignmentMark.*, Person.firstNames AS markerFirstNames, Person.lastName AS markerLastName
          FROM CourseAssignmentMark LEFT JOIN Person ON Person.personUid = CourseAssignmentMark.camMarkerPersonUid
         WHERE camAssignmentUid = :assignmentUid AND camSubmitterUid = $MY_SUBMITTER
         ORDER BY camLct DESC, camUid DESC""", CourseAssignmentMarkAndMarkerName.serializer(),
        "accountPersonUid" to accountPersonUid, "assignmentUid" to assignmentUid)

    /**
     * Filters by submitter uid directly, without the CTE. The LEFT JOIN keeps a mark whose marker
     * has no Person row, and the marker names are then NULL.
     */
    override fun getAllMarksForSubmitterAsFlow(
        submitterUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentMarkAndMarkerName>> = _db.queryFlow("""
        SELECT CourseAssignmentMark.*, Person.firstNames AS markerFirstNames, Person.lastName AS markerLastName
          FROM CourseAssignmentMark LEFT JOIN Person ON Person.personUid = CourseAssignmentMark.camMarkerPersonUid
         WHERE camAssignmentUid = :assignmentUid AND camSubmitterUid = :submitterUid
         ORDER BY camLct DESC, camUid DESC""", CourseAssignmentMarkAndMarkerName.serializer(),
        "submitterUid" to submitterUid, "assignmentUid" to assignmentUid)

    /**
     * The IN subquery lists each marker once, however many marks they gave, and the result has no
     * ORDER BY.
     */
    override suspend fun getAllMarksForSubmitterAsFlowMarkerPersons(
        submitterUid: Long,
        assignmentUid: Long,
    ): List<PersonAndPicture> = _db.query("""
        SELECT Person.*, PersonPicture.*
          FROM Person LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
         WHERE Person.personUid IN (SELECT camMarkerPersonUid FROM CourseAssignmentMark
                                     WHERE camAssignmentUid = :assignmentUid AND camSubmitterUid = :submitterUid)""",
        PersonAndPicture.serializer(), "submitterUid" to submitterUid, "assignmentUid" to assignmentUid)
}
