package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * An assignment in a course: how it is submitted, marked and peer-reviewed.
 */
@Serializable
data class ClazzAssignment(
    var caUid: Long = 0L,
    var caClazzUid: Long = 0L,
    var caTitle: String? = null,
    var caDescription: String? = null,
    var caGroupUid: Long = 0L,
    var caActive: Boolean = false,
    var caClassCommentEnabled: Boolean = false,
    var caPrivateCommentsEnabled: Boolean = false,
    var caMarkingType: Int = 0,
    var caRequireFileSubmission: Boolean = false,
    var caFileType: Int = 0,
    var caSizeLimit: Int = 0,
    var caNumberOfFiles: Int = 0,
    var caSubmissionPolicy: Int = 0,
    var caPeerReviewerCount: Int = 0,
    var caDeadlineDate: Long = 0L,
    var caGracePeriodDate: Long = 0L,
    var caLct: Long = 0L,
)
