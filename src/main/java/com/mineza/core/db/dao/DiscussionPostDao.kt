/*
 * Declares the queries behind a course block's discussion: a paged list of top-level posts with
 * separate lookups of their authors and latest replies, and a paged thread of one post with its
 * replies, plus a lookup of that thread's authors.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.DiscussionPostAndDisplayDetails
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.DiscussionPost

/**
 * Data access for course discussion posts (DiscussionPost), their replies and authors.
 */
abstract class DiscussionPostDao {

    abstract fun getTopLevelPostsByCourseBlockUid(
        courseBlockUid: Long,
        includeDeleted: Boolean,
    ): PagingSource<Int, DiscussionPost>

    abstract suspend fun getTopLevelPostsByCourseBlockUidPersons(courseBlockUid: Long): List<PersonAndPicture>

    abstract suspend fun getTopLevelPostsByCourseBlockUidLatestMessage(courseBlockUid: Long): List<DiscussionPost>

    /**
     * When includeDeleted is true, the thread also includes posts flagged as deleted.
     */
    abstract fun findByPostIdWithAllReplies(
        postUid: Long,
        includeDeleted: Boolean,
    ): PagingSource<Int, DiscussionPostAndDisplayDetails>

    abstract suspend fun findByPostIdWithAllRepliesPersons(postUid: Long): List<PersonAndPicture>
}
