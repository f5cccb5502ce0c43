/*
 * Declares parent/minor link access: inserts, upsert and update, lookups by join uid or by minor,
 * and yes/no checks for a parent link and for a minor's approval.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.ParentEnrolmentRequired
import com.mineza.lib.db.entities.PersonParentJoin
import com.mineza.lib.db.entities.PersonParentJoinAndMinorPerson

/**
 * Data access for parent/minor links between persons (PersonParentJoin).
 */
abstract class PersonParentJoinDao {

    abstract suspend fun insertListAsync(entityList: List<PersonParentJoin>)

    abstract suspend fun upsertAsync(entity: PersonParentJoin): Long

    abstract suspend fun findByUidWithMinorAsync(uid: Long): PersonParentJoinAndMinorPerson?

    abstract suspend fun findByUidWithMinorAsyncFromWeb(uid: Long): PersonParentJoinAndMinorPerson?

    abstract suspend fun findByMinorPersonUid(minorPersonUid: Long): List<PersonParentJoin>

    /**
     * A clazzUidFilter of 0 means every course the minor is actively enrolled in.
     */
    abstract suspend fun findByMinorPersonUidWhereParentNotEnrolledInClazz(
        minorPersonUid: Long,
        clazzUidFilter: Long,
    ): List<ParentEnrolmentRequired>

    /**
     * Checks only that an active link exists; its approval status is not looked at.
     */
    abstract suspend fun isParentOf(userPersonUid: Long, minorPersonUid: Long): Boolean

    abstract suspend fun updateAsync(personParentJoin: PersonParentJoin)

    abstract suspend fun isMinorApproved(minorPersonUid: Long): Boolean
}
