/*
 * Implements ClazzInviteDao by handing MinezaDatabase the SQL text, named parameters and the
 * kotlinx serializer of the result type, and _db runs the statement and maps the rows. Depending
 * on the method, reads return a list, a nullable single row, a Flow or a PagingSource. Writes
 * either pass whole entities or set columns directly. The STATUS_ constants are spliced into the
 * SQL text as literals, so pending invites are the rows with inviteStatus 0, and revoking moves
 * them to 3.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.ClazzInviteAndClazz
import com.mineza.lib.db.composites.ClazzInviteWithTimeZone
import com.mineza.lib.db.entities.ClazzInvite
import kotlinx.coroutines.flow.Flow

class ClazzInviteDao_JdbcImpl(private val _db: MinezaDatabase) : ClazzInviteDao() {

    /**
     * Goes through _db.upsert, unlike insert and insertAsync, which call _db.insert.
     */
    override suspend fun replace(entity: ClazzInvite): Long = _db.upsert(entity, ClazzInvite.serializer())

    override suspend fun insertAll(entity: List<ClazzInvite>) {
        _db.insertList(entity, ClazzInvite.serializer())
    }

    override suspend fun updateAll(entity: List<ClazzInvite>) {
        _db.updateList(entity, ClazzInvite.serializer())
    }

    override suspend fun findInviteAsync(): List<ClazzInvite> =
        _db.query("SELECT * FROM ClazzInvite", ClazzInvite.serializer())

    /**
     * The LEFT JOIN keeps an invite whose course row is missing and leaves clazzTimeZone NULL,
     * rather than dropping the invite.
     */
    override suspend fun findClazzInviteEntityForInviteToken(inviteTokenUid: String): ClazzInviteWithTimeZone? =
        _db.queryOne("""
            SELECT ClazzInvite.*, Clazz.clazzTimeZone AS clazzTimeZone
              FROM ClazzInvite
              LEFT JOIN Clazz ON Clazz.clazzUid = ClazzInvite.ciClazzUid
             WHERE ClazzInvite.inviteToken = :inviteTokenUid""",
            ClazzInviteWithTimeZone.serializer(), "inviteTokenUid" to inviteTokenUid)

    /**
     * Returns the invite together with every Clazz column. When no course matches, those columns
     * come back NULL, because the LEFT JOIN still keeps the invite row.
     */
    override fun findClazzInviteEntityForInviteTokenAsFlow(inviteTokenUid: String): Flow<ClazzInviteAndClazz?> =
        _db.queryOneFlow("""
            SELECT ClazzInvite.*, Clazz.*
              FROM ClazzInvite
              LEFT JOIN Clazz ON Clazz.clazzUid = ClazzInvite.ciClazzUid
             WHERE ClazzInvite.inviteToken = :inviteTokenUid""",
            ClazzInviteAndClazz.serializer(), "inviteTokenUid" to inviteTokenUid)

    /**
     * Changes only inviteStatus and inviteLct of the one invite ciUid. Any Int is written as
     * given, whereas findPendingInviteByPersonUid matches only 0.
     */
    override suspend fun updateInviteStatus(status: Int, ciUid: Long, updateTime: Long) {
        _db.execute("UPDATE ClazzInvite SET inviteStatus = :status, inviteLct = :updateTime WHERE ciUid = :ciUid",
            "status" to status, "updateTime" to updateTime, "ciUid" to ciUid)
    }

    /** Invites to that person still pending and not expired at [currentTime] (expiry 0 = never); clazzUid 0 = any course. */
    override fun findPendingInviteByPersonUid(
        ciPersonUid: Long,
        clazzUid: Long,
        currentTime: Long,
    ): PagingSource<Int, ClazzInvite> = _db.queryPagingSource("""
        SELECT * FROM ClazzInvite
         WHERE ciPersonUid = :ciPersonUid AND (:clazzUid = 0 OR ciClazzUid = :clazzUid)
           AND inviteStatus = $STATUS_PENDING AND (inviteExpire = 0 OR inviteExpire > :currentTime)
         ORDER BY inviteExpire, ciUid""",
        ClazzInvite.serializer(), "ciPersonUid" to ciPersonUid, "clazzUid" to clazzUid, "currentTime" to currentTime)

    /** Marks the pending invites sent to that contact revoked, stamping inviteLct with the database's clock. */
    override suspend fun updateClazzInviteToRevokeInvite(inviteContact: String): Int = _db.execute("""
        UPDATE ClazzInvite SET inviteStatus = $STATUS_REVOKED, inviteLct = strftime('%s', 'now') * 1000
         WHERE inviteContact = :inviteContact AND inviteStatus = $STATUS_PENDING""",
        "inviteContact" to inviteContact)

    /** The most recently changed invite sent to that contact. */
    override suspend fun findClazzInviteFromContact(inviteContact: String): ClazzInvite? = _db.queryOne(
        "SELECT * FROM ClazzInvite WHERE inviteContact = :inviteContact ORDER BY inviteLct DESC, ciUid DESC",
        ClazzInvite.serializer(), "inviteContact" to inviteContact)

    override fun insert(entity: ClazzInvite): Long = _db.insert(entity, ClazzInvite.serializer())

    override suspend fun insertAsync(entity: ClazzInvite): Long = _db.insert(entity, ClazzInvite.serializer())

    override fun insertList(entityList: List<ClazzInvite>) {
        _db.insertList(entityList, ClazzInvite.serializer())
    }

    override fun update(entity: ClazzInvite) {
        _db.update(entity, ClazzInvite.serializer())
    }

    /**
     * Status codes stored in inviteStatus. Their values are written into the SQL strings above, so
     * changing one changes which stored rows those queries match.
     */
    companion object {

        const val STATUS_PENDING = 0

        const val STATUS_ACCEPTED = 1

        const val STATUS_REJECTED = 2

        const val STATUS_REVOKED = 3
    }
}
