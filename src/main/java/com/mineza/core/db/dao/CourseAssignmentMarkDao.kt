package com.mineza.core.db.dao

import com.mineza.lib.db.composites.CourseAssignmentMarkAndMarkerName
import com.mineza.lib.db.composites.PersonAndPicture
import kotlinx.coroutines.flow.Flow

/**
 * Data access for marks given to assignment submitters (CourseAssignmentMark) and the persons who gave them.
 */
abstract class CourseAssignmentMarkDao {

    abstract fun getAllMarksForUserAsFlow(
        accountPersonUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentMarkAndMarkerName>>

    abstract fun getAllMarksForSubmitterAsFlow(
        submitterUid: Long,
        assignmentUid: Long,
    ): Flow<List<CourseAssignmentMarkAndMarkerName>>

    /**
     * Returns the persons who gave marks to this submitter on the assignment, with their pictures,
     * so they can be sent along with the marks.
     */
    abstract suspend fun getAllMarksForSubmitterAsFlowMarkerPersons(
        submitterUid: Long,
        assignmentUid: Long,
    ): List<PersonAndPicture>
}
