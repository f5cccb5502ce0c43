package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.DiscussionPost
import kotlinx.serialization.Serializable

/**
 * A row of a discussion thread: the first post or one of its replies.
 */
@Serializable
data class DiscussionPostAndDisplayDetails(
    var discussionPost: DiscussionPost? = null,
)
