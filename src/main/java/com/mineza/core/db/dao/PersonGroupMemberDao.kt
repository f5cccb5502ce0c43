/*
 * Declares reads of persons' group memberships, changes to a membership's group or active flag,
 * and plain inserts and updates.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.PersonGroupMember

/**
 * Data access for membership of persons in person groups (PersonGroupMember).
 */
abstract class PersonGroupMemberDao {

    abstract suspend fun findAllGroupWherePersonIsIn(personUid: Long): List<PersonGroupMember>

    /**
     * Returns a list rather than a Boolean; PersonGroupMemberDao_JdbcImpl gives an empty list when
     * the person is not an active member.
     */
    abstract suspend fun checkPersonBelongsToGroup(groupUid: Long, personUid: Long): List<PersonGroupMember>

    abstract suspend fun moveGroupAsync(personUid: Long, newGroup: Long, oldGroup: Long, changeTime: Long): Int

    /**
     * Changes the active flag of an existing membership; it does not add one.
     */
    abstract suspend fun updateGroupMemberActive(
        activeStatus: Boolean,
        personUid: Long,
        groupUid: Long,
        updateTime: Long,
    )

    abstract suspend fun findByPersonUidAndGroupUid(personUid: Long, groupUid: Long): PersonGroupMember?

    abstract fun insert(entity: PersonGroupMember): Long

    abstract suspend fun insertAsync(entity: PersonGroupMember): Long

    abstract fun insertList(entityList: List<PersonGroupMember>)

    abstract fun update(entity: PersonGroupMember)
}
