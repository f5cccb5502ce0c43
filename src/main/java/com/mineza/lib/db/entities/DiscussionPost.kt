package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A post in a course discussion block: a top-level topic or a reply.
 */
@Serializable
data class DiscussionPost(
    var discussionPostUid: Long = 0L,
    var discussionPostReplyToPostUid: Long = 0L,
    var discussionPostCourseBlockUid: Long = 0L,
    var discussionPostClazzUid: Long = 0L,
    var discussionPostStartedPersonUid: Long = 0L,
    var discussionPostTitle: String? = null,
    var discussionPostMessage: String? = null,
    var discussionPostStartDate: Long = 0L,
    var discussionPostDeleted: Boolean = false,
    var discussionPostLct: Long = 0L,
)
