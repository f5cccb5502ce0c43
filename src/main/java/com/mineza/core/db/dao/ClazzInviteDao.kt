/*
 * Declares the operations on course invitations: writing invites singly or in lists, finding them
 * by invite token, person or contact, and changing their status. ClazzInviteDao_JdbcImpl
 * implements each one with SQL against MinezaDatabase, and the status values are the STATUS_
 * constants in its companion object.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.ClazzInviteAndClazz
import com.mineza.lib.db.composites.ClazzInviteWithTimeZone
import com.mineza.lib.db.entities.ClazzInvite
import kotlinx.coroutines.flow.Flow

/**
 * Data access for invitations to join a course (ClazzInvite).
 */
abstract class ClazzInviteDao {

    abstract suspend fun replace(entity: ClazzInvite): Long

    abstract suspend fun insertAll(entity: List<ClazzInvite>)

    abstract suspend fun updateAll(entity: List<ClazzInvite>)

    abstract suspend fun findInviteAsync(): List<ClazzInvite>

    abstract suspend fun findClazzInviteEntityForInviteToken(inviteTokenUid: String): ClazzInviteWithTimeZone?

    abstract fun findClazzInviteEntityForInviteTokenAsFlow(inviteTokenUid: String): Flow<ClazzInviteAndClazz?>

    /**
     * The JDBC implementation sets inviteLct to the given updateTime, while the revoke method
     * stamps the database's own clock.
     */
    abstract suspend fun updateInviteStatus(status: Int, ciUid: Long, updateTime: Long)

    abstract fun findPendingInviteByPersonUid(
        ciPersonUid: Long,
        clazzUid: Long,
        currentTime: Long,
    ): PagingSource<Int, ClazzInvite>

    abstract suspend fun updateClazzInviteToRevokeInvite(inviteContact: String): Int

    abstract suspend fun findClazzInviteFromContact(inviteContact: String): ClazzInvite?

    abstract fun insert(entity: ClazzInvite): Long

    abstract suspend fun insertAsync(entity: ClazzInvite): Long

    abstract fun insertList(entityList: List<ClazzInvite>)

    abstract fun update(entity: ClazzInvite)
}
