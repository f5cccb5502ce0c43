/*
 * Implements XapiSessionEntityDao with single SQL statements on the XapiSessionEntity table run
 * through _db. Inserts add a plain row, and updateLatestAsComplete changes only the row with the
 * given uid.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.XapiSessionEntity

class XapiSessionEntityDao_JdbcImpl(private val _db: MinezaDatabase) : XapiSessionEntityDao() {

    override suspend fun insertAsync(xapiSessionEntity: XapiSessionEntity) {
        // Plain insert with no conflict mode passed, unlike the IGNORE inserts of the other DAOs.
        _db.insert(xapiSessionEntity, XapiSessionEntity.serializer())
    }

    /**
     * Returns null when no session has that xseUid.
     */
    override suspend fun findByUidAsync(uid: Long): XapiSessionEntity? =
        _db.queryOne("SELECT * FROM XapiSessionEntity WHERE xseUid = :uid", XapiSessionEntity.serializer(), "uid" to uid)

    /** Sets the completed flag of session xseUid, with time as its last-modified time. */
    override suspend fun updateLatestAsComplete(completed: Boolean, time: Long, xseUid: Long) {
        // Only the row with this xseUid changes. An unknown uid updates nothing and raises no
        // error.
        _db.execute("UPDATE XapiSessionEntity SET xseCompleted = :completed, xseLastMod = :time WHERE xseUid = :xseUid",
            "completed" to completed, "time" to time, "xseUid" to xseUid)
    }

    /**
     * Filters on exact equality of all five columns, then takes the latest xseStartTime. Ties go
     * to the larger xseUid, so with start times both 100 and uids 7 and 9, session 9 is returned.
     * The result is null when nothing matches.
     */
    override suspend fun findMostRecentSessionByActorAndActivity(
        accountPersonUid: Long,
        actorUid: Long,
        xseRootActivityUid: Long,
        contentEntryVersionUid: Long,
        clazzUid: Long,
    ): XapiSessionEntity? =
        _db.queryOne("""
            SELECT * FROM XapiSessionEntity
             WHERE xseAccountPersonUid = :accountPersonUid AND xseActorUid = :actorUid
               AND xseRootActivityUid = :xseRootActivityUid AND xseContentEntryVersionUid = :contentEntryVersionUid
               AND xseClazzUid = :clazzUid
             ORDER BY xseStartTime DESC, xseUid DESC
             LIMIT 1""",
            XapiSessionEntity.serializer(), "accountPersonUid" to accountPersonUid, "actorUid" to actorUid,
            "xseRootActivityUid" to xseRootActivityUid, "contentEntryVersionUid" to contentEntryVersionUid,
            "clazzUid" to clazzUid)
}
