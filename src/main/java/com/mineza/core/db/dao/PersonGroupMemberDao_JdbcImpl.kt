/*
 * Runs group-membership SQL on MinezaDatabase; reads keep only active rows except
 * findByPersonUidAndGroupUid, and both UPDATE members stamp groupMemberLct with the time passed
 * in.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.PersonGroupMember

class PersonGroupMemberDao_JdbcImpl(private val _db: MinezaDatabase) : PersonGroupMemberDao() {

    /** The person's active memberships. */
    override suspend fun findAllGroupWherePersonIsIn(personUid: Long): List<PersonGroupMember> =
        _db.query("SELECT * FROM PersonGroupMember WHERE groupMemberPersonUid = :personUid AND groupMemberActive",
            PersonGroupMember.serializer(), "personUid" to personUid)

    /** The person's active memberships in the group (empty when not a member). */
    override suspend fun checkPersonBelongsToGroup(groupUid: Long, personUid: Long): List<PersonGroupMember> =
        _db.query("""
            SELECT * FROM PersonGroupMember
             WHERE groupMemberGroupUid = :groupUid AND groupMemberPersonUid = :personUid AND groupMemberActive""",
            PersonGroupMember.serializer(), "groupUid" to groupUid, "personUid" to personUid)

    /**
     * Rewrites the group uid on each of the person's rows in oldGroup, active or not, and returns
     * execute's Int. Example: person 7 moved from group 3 to group 9 has row (7, 3) become (7, 9);
     * with no row in group 3 nothing changes.
     */
    override suspend fun moveGroupAsync(personUid: Long, newGroup: Long, oldGroup: Long, changeTime: Long): Int =
        _db.execute("""
            UPDATE PersonGroupMember SET groupMemberGroupUid = :newGroup, groupMemberLct = :changeTime
             WHERE groupMemberPersonUid = :personUid AND groupMemberGroupUid = :oldGroup""",
            "newGroup" to newGroup, "changeTime" to changeTime, "personUid" to personUid, "oldGroup" to oldGroup)

    /**
     * Only touches existing rows: with no membership row for the pair the UPDATE matches nothing
     * and no membership is created, so a new member needs insert or insertAsync.
     */
    override suspend fun updateGroupMemberActive(activeStatus: Boolean, personUid: Long, groupUid: Long, updateTime: Long) {
        _db.execute("""
            UPDATE PersonGroupMember SET groupMemberActive = :activeStatus, groupMemberLct = :updateTime
             WHERE groupMemberPersonUid = :personUid AND groupMemberGroupUid = :groupUid""",
            "activeStatus" to activeStatus, "updateTime" to updateTime, "personUid" to personUid, "groupUid" to groupUid)
    }

    /** The membership, active or not. */
    override suspend fun findByPersonUidAndGroupUid(personUid: Long, groupUid: Long): PersonGroupMember? =
        _db.queryOne("SELECT * FROM PersonGroupMember WHERE groupMemberPersonUid = :personUid AND groupMemberGroupUid = :groupUid",
            PersonGroupMember.serializer(), "personUid" to personUid, "groupUid" to groupUid)

    /**
     * insertAsync delegates here; insertList and update call _db the same way and return nothing.
     */
    override fun insert(entity: PersonGroupMember): Long = _db.insert(entity, PersonGroupMember.serializer())

    override suspend fun insertAsync(entity: PersonGroupMember): Long = insert(entity)

    override fun insertList(entityList: List<PersonGroupMember>) {
        _db.insertList(entityList, PersonGroupMember.serializer())
    }

    override fun update(entity: PersonGroupMember) {
        _db.update(entity, PersonGroupMember.serializer())
    }
}
