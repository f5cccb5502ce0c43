/*
 * Tests the person, group-membership, parent-join, permission and credential DAOs against a fresh
 * MinezaDatabase file in a JUnit temp directory. The database and DAOs are lazy, so the first use
 * inside a test opens the file under the injected dir, and close() shuts it after each test.
 * Helpers insert active persons, list the usernames that findPersonsWithPermissionAsList shows to
 * an account, and build a one-member active group. Each test seeds rows through these helpers or
 * raw inserts, then checks query results. Across the tests, an account always sees itself, and
 * sees others only through a live SystemPermission or a group ScopedGrant carrying
 * PERMISSION_PERSON_VIEW.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonAuth2
import com.mineza.lib.db.entities.PersonGroup
import com.mineza.lib.db.entities.PersonGroupMember
import com.mineza.lib.db.entities.PersonParentJoin
import com.mineza.lib.db.entities.ScopedGrant
import com.mineza.lib.db.entities.SystemPermission
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class PeopleDaoTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Lazy so that JUnit has assigned dir before the path is resolved; each test instance gets its
     * own test.db.
     */
    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }
    private val personDao by lazy { db.getDaoByClass(PersonDao::class) }
    private val memberDao by lazy { db.getDaoByClass(PersonGroupMemberDao::class) }

    /**
     * Runs after every test; a test that never touched db still opens it here, because the lazy is
     * first read inside close.
     */
    @AfterEach
    fun close() = db.close()

    /**
     * Returns the uid that insertAsync generated. First name defaults to the username and last
     * name to "Doe", and every person made here is active.
     */
    private suspend fun person(username: String, first: String = username, last: String = "Doe") =
        personDao.insertAsync(Person(username = username, firstNames = first, lastName = last, isPersonActive = true))

    /**
     * Maps each row to its username and throws if a row lacks a person or username. With the
     * defaults, no class is excluded (0), no uids are excluded, there is no search, and sort 0
     * orders by first name ascending, as the last assertion of the filtering test expects.
     */
    private suspend fun visibleTo(account: Long, excludeClazz: Long = 0, excludeSelected: List<Long> = emptyList(),
                                  search: String? = null, sort: Int = 0) =
        personDao.findPersonsWithPermissionAsList(1000L, excludeClazz, excludeSelected, account, sort, search)
            .map { it.person!!.username!! }

    /**
     * Returns the new group uid so a grant or permission can target the group that now holds the
     * person as an active member.
     */
    private suspend fun groupWith(personUid: Long): Long {
        val groupUid = personDao.insertPersonGroup(PersonGroup(groupName = "g", groupActive = true))
        personDao.insertPersonGroupMember(PersonGroupMember(groupMemberPersonUid = personUid,
            groupMemberGroupUid = groupUid, groupMemberActive = true))
        return groupUid
    }

    @Test
    fun givenPersonWithUidZero_whenInserted_thenGetsKeyAndIsFoundByUidAndUsernameOnly() = runBlocking {
        // The DAO handed out by getDaoByClass is expected to be the wrapper type, not a bare
        // implementation.
        assertTrue(personDao is PersonDao_DoorWrapper)
        val uid = person("alice", "Alice", "Smith")
        assertTrue(uid > 0)
        assertEquals("alice", personDao.findByUidAsync(uid)?.username)
        assertEquals(uid, personDao.findByUsernameAsync("alice")?.personUid)
        // Inserting sets personLct to a positive value; lookups by an unknown or a null username
        // return null.
        assertTrue(personDao.findByUid(uid)!!.personLct > 0)
        assertNull(personDao.findByUsername("bob"))
        assertNull(personDao.findByUsername(null))
        assertEquals("Smith", personDao.getNamesByUidAsync(uid)?.lastName)
    }

    @Test
    fun givenTakenUsernames_whenChecked_thenTakenAreToldApartFromNew() = runBlocking {
        person("alice")
        person("bob")
        // Only the names already stored come back, compared as a set because order is not
        // asserted; an empty list in gives an empty list out.
        assertEquals(setOf("alice", "bob"), personDao.selectExistingUsernames(listOf("alice", "carol", "bob")).toSet())
        assertEquals(emptyList<String>(), personDao.selectExistingUsernames(emptyList()))
        assertEquals(1, personDao.countUsername("alice"))
        assertEquals(0, personDao.countUsername("carol"))
    }

    @Test
    fun givenParentJoin_whenApproved_thenLinksMinorToParentAndApprovalReadsBack() = runBlocking {
        val dao = db.getDaoByClass(PersonParentJoinDao::class)
        val parent = person("parent")
        val minor = person("minor")
        val join = PersonParentJoin(ppjParentPersonUid = parent, ppjMinorPersonUid = minor)
        val ppjUid = dao.upsertAsync(join)
        assertTrue(ppjUid > 0)
        // A freshly upserted join is not yet approved, so the minor reads as unapproved until its
        // status becomes STATUS_APPROVED.
        assertFalse(dao.isMinorApproved(minor))

        dao.updateAsync(join.copy(ppjStatus = PersonParentJoinDao_JdbcImpl.STATUS_APPROVED))
        assertTrue(dao.isMinorApproved(minor))
        assertTrue(dao.isParentOf(parent, minor))
        // isParentOf is directional: the minor is not the parent of its parent.
        assertFalse(dao.isParentOf(minor, parent))
        val withMinor = dao.findByUidWithMinorAsync(ppjUid)!!
        assertEquals(parent, withMinor.personParentJoin?.ppjParentPersonUid)
        assertEquals("minor", withMinor.minorPerson?.username)
        assertEquals(listOf(minor), personDao.getMinorByParentPersonUidAsync(parent).map { it.personUid })
        assertEquals(ppjUid, personDao.findByUidWithDisplayDetailsFlow(minor, parent).first()?.parentJoin?.ppjUid)
        // The display-details flow carries the join only when the second uid is the minor's
        // parent; viewed by the minor itself, parentJoin is null.
        assertNull(personDao.findByUidWithDisplayDetailsFlow(minor, minor).first()?.parentJoin)

        // Approved status with ppjInactive set makes both checks false, so the inactive flag
        // overrides the status.
        dao.updateAsync(join.copy(ppjStatus = PersonParentJoinDao_JdbcImpl.STATUS_APPROVED, ppjInactive = true))
        assertFalse(dao.isMinorApproved(minor))
        assertFalse(dao.isParentOf(parent, minor))
    }

    @Test
    fun givenMinorEnrolled_whenParentNotEnrolled_thenParentEnrolmentRequired() = runBlocking {
        val dao = db.getDaoByClass(PersonParentJoinDao::class)
        val parent = person("parent")
        val minor = person("minor")
        dao.upsertAsync(PersonParentJoin(ppjParentPersonUid = parent, ppjMinorPersonUid = minor))
        db.insert(ClazzEnrolment(1, minor, 10L, clazzEnrolmentActive = true), ClazzEnrolment.serializer())
        db.insert(ClazzEnrolment(2, minor, 20L, clazzEnrolmentActive = true), ClazzEnrolment.serializer())
        db.insert(ClazzEnrolment(3, parent, 20L, clazzEnrolmentActive = true), ClazzEnrolment.serializer())
        // The minor is in classes 10 and 20 and the parent only in 20, so with 0 as the class
        // filter one row is required: parent in class 10.
        val required = dao.findByMinorPersonUidWhereParentNotEnrolledInClazz(minor, 0L)
        assertEquals(listOf(parent to 10L), required.map { it.parentPersonUid to it.clazzUid })
        // Limiting the check to class 20, where the parent is already enrolled, leaves nothing
        // required.
        assertEquals(emptyList<Any>(), dao.findByMinorPersonUidWhereParentNotEnrolledInClazz(minor, 20L))
    }

    @Test
    fun givenGroupMembershipAndScopedGrant_whenStored_thenFoundAndGrantApplies() = runBlocking {
        val alice = person("alice")
        val bob = person("bob")
        val groupUid = groupWith(alice)
        val member = memberDao.findByPersonUidAndGroupUid(alice, groupUid)!!
        assertTrue(member.groupMemberUid > 0)
        assertEquals(listOf(groupUid), memberDao.findAllGroupWherePersonIsIn(alice).map { it.groupMemberGroupUid })
        assertEquals(1, memberDao.checkPersonBelongsToGroup(groupUid, alice).size)
        assertTrue(memberDao.checkPersonBelongsToGroup(groupUid, bob).isEmpty())

        val sgUid = db.getDaoByClass(ScopedGrantDao::class).insertAsync(ScopedGrant(
            sgPermissions = PersonDao_JdbcImpl.PERMISSION_PERSON_VIEW, sgGroupUid = groupUid))
        // Reads the raw row with a named parameter to confirm that the grant stored its group uid.
        val stored = db.queryOne("SELECT * FROM ScopedGrant WHERE sgUid = :uid", ScopedGrant.serializer(), "uid" to sgUid)
        assertEquals(groupUid, stored?.sgGroupUid)
        // Through the group grant alice sees bob as well as herself.
        assertEquals(setOf("alice", "bob"), visibleTo(alice).toSet())

        // Deactivating the membership cuts alice off from the grant, so only her own row remains
        // visible.
        memberDao.updateGroupMemberActive(false, alice, groupUid, 5L)
        assertTrue(memberDao.checkPersonBelongsToGroup(groupUid, alice).isEmpty())
        assertEquals(listOf("alice"), visibleTo(alice))
    }

    @Test
    fun givenSystemPermission_whenListingPersons_thenOnlyHolderOfBitIsAllowed() = runBlocking {
        val alice = person("alice")
        val bob = person("bob")
        val carol = person("carol")
        val spDao = db.getDaoByClass(SystemPermissionDao::class)
        // Bob's flag holds the view bit plus another bit; carol's holds a bit without
        // PERMISSION_PERSON_VIEW; alice's holds the view bit but is marked deleted.
        db.insert(SystemPermission(1, bob, spPermissionsFlag = PersonDao_JdbcImpl.PERMISSION_PERSON_VIEW or 1L),
            SystemPermission.serializer())
        db.insert(SystemPermission(2, carol, spPermissionsFlag = 1L), SystemPermission.serializer())
        db.insert(SystemPermission(3, alice, spPermissionsFlag = PersonDao_JdbcImpl.PERMISSION_PERSON_VIEW,
            spIsDeleted = true), SystemPermission.serializer())

        // Only bob sees everyone; carol, lacking the bit, and alice, whose permission is deleted,
        // each see only themselves.
        assertEquals(setOf("alice", "bob", "carol"), visibleTo(bob).toSet())
        assertEquals(listOf("carol"), visibleTo(carol))
        assertEquals(listOf("alice"), visibleTo(alice))
        assertTrue(spDao.findAllByPersonUid(alice, false).isEmpty())
        // The second argument switches deleted rows on: false hides alice's permission 3, true
        // returns it.
        assertEquals(listOf(3L), spDao.findAllByPersonUid(alice, true).map { it.spUid })

        // A permission granted to a group carol belongs to is listed with her direct one (2 and
        // 4), and it lets her see all three persons.
        db.insert(SystemPermission(4, spToGroupUid = groupWith(carol),
            spPermissionsFlag = PersonDao_JdbcImpl.PERMISSION_PERSON_VIEW), SystemPermission.serializer())
        assertEquals(setOf(2L, 4L), spDao.findAllByPersonUidEntities(carol).map { it.spUid }.toSet())
        assertEquals(3, visibleTo(carol).size)
    }

    @Test
    fun givenPermittedAccount_whenFiltering_thenExcludedSearchedAndSortedAway() = runBlocking {
        val admin = person("admin", "Zed", "Admin")
        val ann = person("ann", "Ann", "Adams")
        val ben = person("ben", "Ben", "Young")
        person("cat", "Cat", "Middle")
        db.insert(SystemPermission(1, admin, spPermissionsFlag = PersonDao_JdbcImpl.PERMISSION_PERSON_VIEW),
            SystemPermission.serializer())
        db.insert(ClazzEnrolment(1, ann, 7L, clazzEnrolmentDateJoined = 500L, clazzEnrolmentActive = true),
            ClazzEnrolment.serializer())
        db.insert(ClazzEnrolment(2, ben, 7L, clazzEnrolmentDateJoined = 500L, clazzEnrolmentDateLeft = 900L,
            clazzEnrolmentActive = true), ClazzEnrolment.serializer())

        // Ann is actively enrolled in class 7 and is excluded; ben's enrolment has a dateLeft of
        // 900, and the test expects him to stay listed.
        assertEquals(listOf("admin", "ben", "cat"), visibleTo(admin, excludeClazz = 7L).sorted())
        assertEquals(listOf("admin", "cat"), visibleTo(admin, excludeSelected = listOf(ann, ben)).sorted())
        // "nn ad" matches "Ann Adams" only if the search spans first and last name without regard
        // to case.
        assertEquals(listOf("ann"), visibleTo(admin, search = "nn ad"))
        // Descending last names: Young, Middle, Admin, Adams.
        assertEquals(listOf("ben", "cat", "admin", "ann"),
            visibleTo(admin, sort = PersonDao_JdbcImpl.SORT_LAST_NAME_DESC))
        // The default sort orders by first name: Ann, Ben, Cat, Zed.
        assertEquals(listOf("ann", "ben", "cat", "admin"), visibleTo(admin))
    }

    @Test
    fun givenCredential_whenReplacedAndUsernameChanged_thenSignInAndFlowFollow() = runBlocking {
        val authDao = db.getDaoByClass(PersonAuth2Dao::class)
        val uid = person("alice")
        authDao.insertAsync(PersonAuth2(uid, "PBKDF2", "hash1"))
        // A second credential for the same person replaces the first, so only hash2 is found and
        // hash1 no longer signs in.
        authDao.insertAsync(PersonAuth2(uid, "PBKDF2", "hash2"))
        assertEquals("hash2", authDao.findByUsername("alice")?.pauthAuth)
        assertNull(personDao.findByUsernameAndPasswordHash2("alice", "hash1"))
        assertEquals(uid, personDao.findByUsernameAndPasswordHash2("alice", "hash2")?.personUid)

        // Collection starts before the rename, and the filter skips emissions until the new
        // username appears, so the result does not depend on when the flow first emits.
        val renamed = async { personDao.findByUidAsFlow(uid).filter { it?.username == "alicia" }.first() }
        // One row changes, and the 77 passed here is expected back as the person's personLct.
        assertEquals(1, personDao.updateUsername(uid, "alicia", 77L))
        assertEquals(77L, renamed.await()?.personLct)
        // Credential lookup follows the person's current username: the old name finds nothing and
        // the new one finds the row.
        assertNull(authDao.findByUsername("alice"))
        assertNotNull(authDao.findByUsernames("alicia").first())
    }
}
