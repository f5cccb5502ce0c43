/*
 * Checks the DAOs for content-entry parent/child joins, discussion posts, private messages and the
 * site record, each against its own temporary file database. As in the other DAO tests, db opens
 * lazily inside the injected directory and closes after each test. page() returns the whole Page
 * so a test can pass its nextKey into a second load. person() inserts a named person so join
 * queries have someone to attach. Several steps rely on insert methods writing generated keys back
 * into the objects passed in.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ContentEntry
import com.mineza.lib.db.entities.ContentEntryParentChildJoin
import com.mineza.lib.db.entities.DiscussionPost
import com.mineza.lib.db.entities.Message
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import com.mineza.lib.db.entities.Site
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ContentMessageSiteDaoTest {

    @TempDir
    lateinit var dir: Path

    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }

    @AfterEach
    fun close() = db.close()

    /**
     * A null key starts from the first row. Passing an earlier page's nextKey continues after it.
     * The cast throws if the load fails.
     */
    private suspend fun <T : Any> PagingSource<Int, T>.page(size: Int = 50, key: Int? = null) =
        load(PagingSource.LoadParams.Refresh(key, size, false)) as PagingSource.LoadResult.Page<Int, T>

    private fun person(uid: Long, first: String, last: String) {
        db.insert(Person(personUid = uid, firstNames = first, lastName = last), Person.serializer())
    }

    @Test
    fun givenEntriesJoinedToParent_whenMovedAndDeleted_thenOnlySelectedJoinsChange() = runBlocking {
        val dao = db.getDaoByClass(ContentEntryParentChildJoinDao::class)
        val joins = (1L..3L).map { ContentEntryParentChildJoin(cepcjParentContentEntryUid = 10L, cepcjChildContentEntryUid = it) }
        // cepcjUid is written into each join object, and later calls use those uids.
        dao.insertListAsync(joins)
        assertEquals(listOf(1L, 2L, 3L), dao.findListOfChildsByParentUuid(10L).map { it.cepcjChildContentEntryUid })
        assertEquals(joins[1].cepcjUid, dao.findJoinByParentChildUuids(10L, 2L)?.cepcjUid)

        // Only the two listed joins move to parent 20, stamped with lct 500. Child 3 stays under
        // parent 10.
        dao.moveListOfEntriesToNewParent(20L, listOf(joins[0].cepcjUid, joins[1].cepcjUid), 500L)
        assertEquals(listOf(3L), dao.findListOfChildsByParentUuid(10L).map { it.cepcjChildContentEntryUid })
        assertEquals(listOf(1L, 2L), dao.findListOfChildsByParentUuid(20L).map { it.cepcjChildContentEntryUid })
        assertEquals(500L, dao.findByUid(joins[0].cepcjUid)?.cepcjLct)

        // This is a soft delete: the row is still found by uid, now flagged and stamped 600, and
        // the other two joins are untouched.
        dao.setEntriesDeleted(listOf(joins[1].cepcjUid), true, 600L)
        val deleted = dao.findByUid(joins[1].cepcjUid)!!
        assertTrue(deleted.cepcjDeleted)
        assertEquals(600L, deleted.cepcjLct)
        assertEquals(listOf(false, false), listOf(joins[0], joins[2]).map { dao.findByUid(it.cepcjUid)!!.cepcjDeleted })
    }

    @Test
    fun givenContentTree_whenQueried_thenTopEntriesAndPublicJoinsFilterAndReplaceKeepsOneRow() = runBlocking {
        val dao = db.getDaoByClass(ContentEntryParentChildJoinDao::class)
        db.insertList(listOf(ContentEntry(1L, contentEntryPublic = true), ContentEntry(2L, contentEntryPublic = true),
            ContentEntry(3L, contentEntryPublic = false)), ContentEntry.serializer())
        // Both joins share parent 1 and differ only in whether the child entry is public.
        val toPublic = dao.insert(ContentEntryParentChildJoin(cepcjParentContentEntryUid = 1L, cepcjChildContentEntryUid = 2L))
        dao.insert(ContentEntryParentChildJoin(cepcjParentContentEntryUid = 1L, cepcjChildContentEntryUid = 3L))

        // Entry 1 is the only entry that is no join's child.
        assertEquals(listOf(1L), dao.selectTopEntries().map { it.contentEntryUid })
        // Only the join whose child (entry 2) is public is listed.
        assertEquals(listOf(toPublic), dao.publicContentEntryParentChildJoins().map { it.cepcjUid })
        assertEquals(1L, dao.findParentByChildUuids(3L)?.cepcjParentContentEntryUid)
        // Entry 1 has no parent join, so the lookup yields null.
        assertNull(dao.findParentByChildUuids(1L))

        // Reusing toPublic's uid makes this overwrite that join's parent with 3, so the join count
        // stays at 2.
        dao.insertWithReplace(ContentEntryParentChildJoin(toPublic, cepcjParentContentEntryUid = 3L, cepcjChildContentEntryUid = 2L))
        assertEquals(2, dao.all().size)
        assertEquals(listOf(3L), dao.findListOfParentsByChildUuid(2L).map { it.cepcjParentContentEntryUid })
    }

    @Test
    fun givenDiscussionInCourseBlock_whenTopLevelPostsListed_thenLatestReplyAndItsAuthorCome() = runBlocking {
        val dao = db.getDaoByClass(DiscussionPostDao::class)
        // Two statements per line: Ann starts the topic, Bob and Cat reply, and Dan's reply is
        // deleted.
        person(1L, "Ann", "Topic"); person(2L, "Bob", "Early"); person(3L, "Cat", "Late"); person(4L, "Dan", "Other")
        db.insert(PersonPicture(personPictureUid = 3L, personPictureUri = "cat.png"), PersonPicture.serializer())
        // Posts built with 100 as the second argument act as replies to 100. Post 200 is a deleted
        // topic, and 300 sits in another block.
        db.insertList(listOf(
            DiscussionPost(100L, discussionPostCourseBlockUid = 7L, discussionPostStartedPersonUid = 1L, discussionPostStartDate = 10L),
            DiscussionPost(101L, 100L, 7L, discussionPostStartedPersonUid = 2L, discussionPostStartDate = 20L),
            DiscussionPost(102L, 100L, 7L, discussionPostStartedPersonUid = 3L, discussionPostStartDate = 30L),
            DiscussionPost(103L, 100L, 7L, discussionPostStartedPersonUid = 4L, discussionPostStartDate = 40L, discussionPostDeleted = true),
            DiscussionPost(200L, discussionPostCourseBlockUid = 7L, discussionPostStartDate = 50L, discussionPostDeleted = true),
            DiscussionPost(300L, discussionPostCourseBlockUid = 8L, discussionPostStartedPersonUid = 4L),
        ), DiscussionPost.serializer())

        assertEquals(listOf(100L), dao.getTopLevelPostsByCourseBlockUid(7L, false).page().data.map { it.discussionPostUid })
        // With deleted posts included, topic 200 (start 50) comes before 100 (start 10), newest
        // first.
        assertEquals(listOf(200L, 100L), dao.getTopLevelPostsByCourseBlockUid(7L, true).page().data.map { it.discussionPostUid })
        // Dan's reply at 40 is deleted, so the latest live reply is Cat's 102 at 30.
        assertEquals(listOf(102L), dao.getTopLevelPostsByCourseBlockUidLatestMessage(7L).map { it.discussionPostUid })
        val persons = dao.getTopLevelPostsByCourseBlockUidPersons(7L)
        // Only the topic starter Ann and the latest replier Cat come back. Bob and the deleted Dan
        // do not.
        assertEquals(setOf(1L, 3L), persons.map { it.person!!.personUid }.toSet())
        assertEquals("cat.png", persons.single { it.person!!.personUid == 3L }.picture?.personPictureUri)
    }

    @Test
    fun givenThread_whenOpenedWithReplies_thenPostComesFirstAndDeletedRepliesOnlyOnRequest() = runBlocking {
        val dao = db.getDaoByClass(DiscussionPostDao::class)
        person(1L, "Ann", "Topic"); person(2L, "Bob", "Reply")
        // Reply 103 belongs to thread 999 and must never appear in thread 100.
        db.insertList(listOf(
            DiscussionPost(100L, discussionPostStartedPersonUid = 1L, discussionPostStartDate = 50L),
            DiscussionPost(101L, 100L, discussionPostStartedPersonUid = 2L, discussionPostStartDate = 20L),
            DiscussionPost(102L, 100L, discussionPostStartedPersonUid = 2L, discussionPostStartDate = 30L, discussionPostDeleted = true),
            DiscussionPost(103L, 999L, discussionPostStartedPersonUid = 2L),
        ), DiscussionPost.serializer())

        assertEquals(listOf(100L, 101L), dao.findByPostIdWithAllReplies(100L, false).page().data.map { it.discussionPost!!.discussionPostUid })
        // Including deleted replies puts 102 (30) ahead of 101 (20), so replies follow the post
        // newest first.
        assertEquals(listOf(100L, 102L, 101L), dao.findByPostIdWithAllReplies(100L, true).page().data.map { it.discussionPost!!.discussionPostUid })
        assertEquals(setOf(1L, 2L), dao.findByPostIdWithAllRepliesPersons(100L).map { it.person!!.personUid }.toSet())
    }

    @Test
    fun givenMessagesBetweenPeople_whenPaged_thenConversationAndConversationListShowLatestPerPerson() = runBlocking {
        val dao = db.getDaoByClass(MessageDao::class)
        person(1L, "Me", "Self"); person(2L, "Olga", "Other"); person(3L, "Tom", "Third")
        db.insert(PersonPicture(personPictureUid = 2L, personPictureUri = "olga.png"), PersonPicture.serializer())
        val messages = listOf(Message(messageSenderPersonUid = 1L, messageToPersonUid = 2L, messageText = "hi", messageTimestamp = 1L),
            Message(messageSenderPersonUid = 2L, messageToPersonUid = 1L, messageText = "hello", messageTimestamp = 2L),
            Message(messageSenderPersonUid = 1L, messageToPersonUid = 2L, messageText = "bye", messageTimestamp = 5L),
            Message(messageSenderPersonUid = 3L, messageToPersonUid = 1L, messageText = "yo", messageTimestamp = 4L),
            Message(messageSenderPersonUid = 2L, messageToPersonUid = 3L, messageText = "not mine", messageTimestamp = 9L))
        // Each insert fills messageUid and messageLct into the object, which the next line checks.
        messages.forEach { dao.insert(it) }
        assertTrue(messages.all { it.messageUid != 0L && it.messageLct > 0L })

        val conversation = dao.messagesFromOtherUserAsPagingSource(1L, 2L)
        // The conversation between 1 and 2 runs newest first: bye (5), hello (2), hi (1). A page
        // of 2 holds the first two.
        val first = conversation.page(size = 2)
        assertEquals(listOf("bye", "hello"), first.data.map { it.messageText })
        // A fresh paging source given the first page's nextKey yields the remaining "hi". Message
        // 9 (2→3) never appears.
        assertEquals(listOf("hi"), dao.messagesFromOtherUserAsPagingSource(1L, 2L).page(2, first.nextKey).data.map { it.messageText })

        // There is one row per other person, carrying their latest message: Olga's is bye (5) and
        // Tom's is yo (4). Message 9 does not involve person 1.
        val conversations = dao.conversationsForUserAsPagingSource("", 1L).page().data
        assertEquals(listOf("bye" to 2L, "yo" to 3L), conversations.map { it.message!!.messageText to it.otherPerson!!.personUid })
        assertEquals("olga.png", conversations.first().personPicture?.personPictureUri)
        assertNull(conversations.last().personPicture)
        // The lowercase "tom" matches Tom, so the name search ignores case.
        assertEquals(listOf(3L), dao.conversationsForUserAsPagingSource("tom", 1L).page().data.map { it.otherPerson!!.personUid })
    }

    @Test
    fun givenSite_whenStoredAndUpdated_thenReadOnceAndFlowFollowsTheUpdate() = runBlocking {
        val dao = db.getDaoByClass(SiteDao::class)
        // With no Site row, both reads yield null.
        assertNull(dao.getSiteAsync())
        assertNull(dao.getSiteAuthSaltAsync())
        val site = Site(siteName = "Old", siteAuthSalt = "salt")
        val uid = dao.insertAsync(site)
        // The returned key equals site.siteUid afterwards, and the copies below reuse that uid.
        assertEquals(site.siteUid, uid)
        assertEquals("Old", dao.getSite()?.siteName)
        assertEquals("salt", dao.getSiteAuthSaltAsync())

        val flow = dao.getSiteAsFlow()
        assertEquals("Old", flow.first()?.siteName)
        // The predicate skips the current "Old" emission and waits for "New". withTimeout fails
        // the test after 5 s instead of hanging it.
        val renamed = async { withTimeout(5000) { flow.first { it?.siteName == "New" } } }
        dao.updateAsync(site.copy(siteName = "New", siteRegistrationAllowed = true))
        // The emitted row also carries the changed registration flag, so the whole updated row is
        // re-read.
        assertTrue(renamed.await()!!.siteRegistrationAllowed)

        // Replace with the same uid keeps one row. The raw query checks that the table holds
        // exactly that one.
        dao.replaceAsync(site.copy(siteName = "Replaced"))
        assertEquals(listOf("Replaced"), db.query("SELECT * FROM Site", Site.serializer()).map { it.siteName })
    }
}
