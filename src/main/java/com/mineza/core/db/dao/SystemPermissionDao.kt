package com.mineza.core.db.dao

import com.mineza.lib.db.entities.SystemPermission

/**
 * Data access for system-wide permissions of persons (SystemPermission).
 */
abstract class SystemPermissionDao {

    /**
     * With includeDeleted false, rows marked spIsDeleted are left out.
     */
    abstract suspend fun findAllByPersonUid(accountPersonUid: Long, includeDeleted: Boolean): List<SystemPermission>

    /**
     * Always includes deleted rows.
     */
    abstract suspend fun findAllByPersonUidEntities(accountPersonUid: Long): List<SystemPermission>
}
