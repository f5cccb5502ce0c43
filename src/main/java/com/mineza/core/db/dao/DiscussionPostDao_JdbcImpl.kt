/*
 * Implements the discussion queries as SQL run through the shared MinezaDatabase; each call passes
 * the values for its :name placeholders as name-to-value pairs after the serializer. A post is
 * top-level when discussionPostReplyToPostUid is 0, and a reply points at its post through that
 * column, so a thread is one post plus the rows that reference it. The author and latest-reply
 * lookups return plain lists rather than pages. The two block-level lookups share the
 * LATEST_REPLIES fragment, so the reply whose author is fetched is the same reply that is returned
 * as latest.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.DiscussionPostAndDisplayDetails
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.DiscussionPost

/**
 * Holds no state besides _db, so calls need no particular order. Both paged queries break
 * start-date ties with discussionPostUid DESC, which gives rows with equal dates a fixed order
 * from one load to the next.
 */
class DiscussionPostDao_JdbcImpl(private val _db: MinezaDatabase) : DiscussionPostDao() {

    /** Posts of the block that reply to nothing, newest first. */
    override fun getTopLevelPostsByCourseBlockUid(courseBlockUid: Long, includeDeleted: Boolean): PagingSource<Int, DiscussionPost> =
        _db.queryPagingSource("""
            SELECT * FROM DiscussionPost
             WHERE discussionPostCourseBlockUid = :courseBlockUid
               AND discussionPostReplyToPostUid = 0
               AND (:includeDeleted OR discussionPostDeleted = 0)
             ORDER BY discussionPostStartDate DESC, discussionPostUid DESC""",
            DiscussionPost.serializer(), "courseBlockUid" to courseBlockUid, "includeDeleted" to includeDeleted)

    /** Authors of the block's top-level posts and of their latest replies. */
    override suspend fun getTopLevelPostsByCourseBlockUidPersons(courseBlockUid: Long): List<PersonAndPicture> =
        _db.query("""
            SELECT Person.*, PersonPicture.*
              FROM Person
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE Person.personUid IN (
                   SELECT discussionPostStartedPersonUid FROM DiscussionPost
                    WHERE discussionPostCourseBlockUid = :courseBlockUid AND discussionPostReplyToPostUid = 0
                   UNION
                   SELECT Reply.discussionPostStartedPersonUid $LATEST_REPLIES)""",
            PersonAndPicture.serializer(), "courseBlockUid" to courseBlockUid)

    /** The latest reply (by start date, not deleted) to each top-level post of the block. */
    override suspend fun getTopLevelPostsByCourseBlockUidLatestMessage(courseBlockUid: Long): List<DiscussionPost> =
        _db.query("SELECT Reply.* $LATEST_REPLIES", DiscussionPost.serializer(), "courseBlockUid" to courseBlockUid)

    /** The post first, then its replies newest first. */
    override fun findByPostIdWithAllReplies(postUid: Long, includeDeleted: Boolean): PagingSource<Int, DiscussionPostAndDisplayDetails> =
        _db.queryPagingSource("""
            SELECT DiscussionPost.* FROM DiscussionPost
             WHERE (discussionPostUid = :postUid OR discussionPostReplyToPostUid = :postUid)
               AND (:includeDeleted OR discussionPostDeleted = 0)
             ORDER BY CASE WHEN discussionPostUid = :postUid THEN 0 ELSE 1 END,
                   discussionPostStartDate DESC, discussionPostUid DESC""",
            DiscussionPostAndDisplayDetails.serializer(), "postUid" to postUid, "includeDeleted" to includeDeleted)

    /**
     * Fetches the author of the post and of every reply to it, whatever their
     * discussionPostDeleted flag. IN lists each person once, however many replies they wrote. The
     * picture row is matched on the person's own uid, and the LEFT JOIN keeps persons who have no
     * picture row.
     */
    override suspend fun findByPostIdWithAllRepliesPersons(postUid: Long): List<PersonAndPicture> =
        _db.query("""
            SELECT Person.*, PersonPicture.*
              FROM Person
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE Person.personUid IN (
                   SELECT discussionPostStartedPersonUid FROM DiscussionPost
                    WHERE discussionPostUid = :postUid OR discussionPostReplyToPostUid = :postUid)""",
            PersonAndPicture.serializer(), "postUid" to postUid)

    /**
     * The fragment starts at FROM, so each caller adds its own SELECT list in front of it. A reply
     * is kept only when no other non-deleted reply to the same post is later, with equal start
     * dates decided by the higher uid. Example: replies to post 7 with (start 100, uid 3), (start
     * 200, uid 5) and (start 200, uid 9) leave only uid 9. Uid 3 starts earlier, and uid 5 loses
     * the tie to uid 9. A top-level post with no non-deleted replies contributes no row.
     */
    companion object {

        /** FROM/WHERE of the latest non-deleted reply to each top-level post of :courseBlockUid. */
        private const val LATEST_REPLIES = """
              FROM DiscussionPost Reply
                   JOIN DiscussionPost Topic ON Topic.discussionPostUid = Reply.discussionPostReplyToPostUid
             WHERE Topic.discussionPostCourseBlockUid = :courseBlockUid
               AND Topic.discussionPostReplyToPostUid = 0
               AND Reply.discussionPostDeleted = 0
               AND NOT EXISTS (
                   SELECT 1 FROM DiscussionPost Later
                    WHERE Later.discussionPostReplyToPostUid = Reply.discussionPostReplyToPostUid
                      AND Later.discussionPostDeleted = 0
                      AND (Later.discussionPostStartDate > Reply.discussionPostStartDate
                           OR (Later.discussionPostStartDate = Reply.discussionPostStartDate
                               AND Later.discussionPostUid > Reply.discussionPostUid)))"""
    }
}
