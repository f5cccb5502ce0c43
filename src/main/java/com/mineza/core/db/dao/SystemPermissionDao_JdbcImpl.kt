package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.SystemPermission

/**
 * A permission row is returned at most once, even when it matches both directly and through a
 * group, because the group check is an IN filter rather than a join. Memberships that are not
 * active grant nothing.
 */
class SystemPermissionDao_JdbcImpl(private val _db: MinezaDatabase) : SystemPermissionDao() {

    /**
     * The rows that apply to the person: given to them, or to a group they are an active member of;
     * deleted rows only when includeDeleted.
     */
    override suspend fun findAllByPersonUid(accountPersonUid: Long, includeDeleted: Boolean): List<SystemPermission> =
        _db.query("""
            SELECT * FROM SystemPermission
             WHERE (spToPersonUid = :accountPersonUid
                    OR spToGroupUid IN (SELECT groupMemberGroupUid FROM PersonGroupMember
                                         WHERE groupMemberPersonUid = :accountPersonUid AND groupMemberActive))
               AND (:includeDeleted OR NOT spIsDeleted)""",
            SystemPermission.serializer(), "accountPersonUid" to accountPersonUid, "includeDeleted" to includeDeleted)

    /** The same rows, deleted ones included, as sent to a client that checks permissions locally. */
    override suspend fun findAllByPersonUidEntities(accountPersonUid: Long): List<SystemPermission> =
        findAllByPersonUid(accountPersonUid, true)
}
