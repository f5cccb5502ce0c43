/*
 * Implements ContentEntryParentChildJoinDao over MinezaDatabase, passing SQL, the result
 * serializer and named parameters for each call. Most reads filter ContentEntryParentChildJoin by
 * parent or child entry uid, and children come ordered by cepcjChildIndex, then cepcjUid. Moves
 * and deletions change only join rows, never ContentEntry rows, and stamp cepcjLct with the
 * caller's updateTime. selectTopEntries treats any entry that is the child of some join as
 * non-root, whether or not that join carries the deleted flag.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ContentEntry
import com.mineza.lib.db.entities.ContentEntryParentChildJoin

class ContentEntryParentChildJoinDao_JdbcImpl(private val _db: MinezaDatabase) : ContentEntryParentChildJoinDao() {

    override suspend fun insertListAsync(entityList: List<ContentEntryParentChildJoin>) {
        _db.insertList(entityList, ContentEntryParentChildJoin.serializer())
    }

    /** Joins whose child entry is public. */
    override fun publicContentEntryParentChildJoins(): List<ContentEntryParentChildJoin> =
        _db.query("""
            SELECT ContentEntryParentChildJoin.*
              FROM ContentEntryParentChildJoin
                   JOIN ContentEntry ON ContentEntry.contentEntryUid = ContentEntryParentChildJoin.cepcjChildContentEntryUid
             WHERE ContentEntry.contentEntryPublic = 1""", ContentEntryParentChildJoin.serializer())

    override fun all(): List<ContentEntryParentChildJoin> =
        _db.query("SELECT * FROM ContentEntryParentChildJoin", ContentEntryParentChildJoin.serializer())

    /**
     * Picks one join with LIMIT 1 and no ORDER BY, so for an entry with several parents, which one
     * comes back is not fixed. findListOfParentsByChildUuid returns them all.
     */
    override fun findParentByChildUuids(childEntryContentUid: Long): ContentEntryParentChildJoin? =
        _db.queryOne("SELECT * FROM ContentEntryParentChildJoin WHERE cepcjChildContentEntryUid = :childUid LIMIT 1",
            ContentEntryParentChildJoin.serializer(), "childUid" to childEntryContentUid)

    override fun findListOfParentsByChildUuid(childEntryContentUid: Long): List<ContentEntryParentChildJoin> =
        _db.query("SELECT * FROM ContentEntryParentChildJoin WHERE cepcjChildContentEntryUid = :childUid",
            ContentEntryParentChildJoin.serializer(), "childUid" to childEntryContentUid)

    /**
     * cepcjUid breaks ties between children that share one cepcjChildIndex, which keeps their
     * order stable.
     */
    override suspend fun findListOfChildsByParentUuid(parentUid: Long): List<ContentEntryParentChildJoin> =
        _db.query("""
            SELECT * FROM ContentEntryParentChildJoin
             WHERE cepcjParentContentEntryUid = :parentUid
             ORDER BY cepcjChildIndex, cepcjUid""", ContentEntryParentChildJoin.serializer(), "parentUid" to parentUid)

    /**
     * LIMIT 1 returns a single join even if the same pair is linked more than once.
     */
    override fun findJoinByParentChildUuids(parentUid: Long, childUid: Long): ContentEntryParentChildJoin? =
        _db.queryOne("""
            SELECT * FROM ContentEntryParentChildJoin
             WHERE cepcjParentContentEntryUid = :parentUid AND cepcjChildContentEntryUid = :childUid
             LIMIT 1""", ContentEntryParentChildJoin.serializer(), "parentUid" to parentUid, "childUid" to childUid)

    /** Content entries that are no join's child, i.e. the roots of the tree. */
    override suspend fun selectTopEntries(): List<ContentEntry> =
        _db.query("""
            SELECT ContentEntry.* FROM ContentEntry
             WHERE NOT EXISTS (SELECT 1 FROM ContentEntryParentChildJoin
                                WHERE cepcjChildContentEntryUid = ContentEntry.contentEntryUid)
             ORDER BY ContentEntry.contentEntryUid""", ContentEntry.serializer())

    /**
     * Passes "REPLACE" to _db.insertList, while insertWithReplace below goes through _db.upsert
     * for a single join.
     */
    override fun replaceList(entries: List<ContentEntryParentChildJoin>) {
        _db.insertList(entries, ContentEntryParentChildJoin.serializer(), "REPLACE")
    }

    override fun insertWithReplace(parentChildJoin: ContentEntryParentChildJoin) {
        _db.upsert(parentChildJoin, ContentEntryParentChildJoin.serializer())
    }

    /** [selectedItems] are join uids (cepcjUid). */
    override suspend fun moveListOfEntriesToNewParent(contentEntryUid: Long, selectedItems: List<Long>, updateTime: Long) {
        // Repoints every selected join at the new parent in one statement. The child entries and
        // their other joins are untouched, so a child also linked elsewhere keeps those parents.
        _db.execute("""
            UPDATE ContentEntryParentChildJoin
               SET cepcjParentContentEntryUid = :contentEntryUid, cepcjLct = :updateTime
             WHERE cepcjUid IN (:selectedItems)""",
            "contentEntryUid" to contentEntryUid, "updateTime" to updateTime, "selectedItems" to selectedItems)
    }

    /** [selectedUids] are join uids (cepcjUid). */
    override suspend fun setEntriesDeleted(selectedUids: List<Long>, isDeleted: Boolean, updateTime: Long) {
        // Only flips cepcjDeleted, so the rows stay. The finder queries in this class do not
        // filter on the flag and still return deleted joins. Passing false clears the flag again.
        _db.execute("""
            UPDATE ContentEntryParentChildJoin
               SET cepcjDeleted = :isDeleted, cepcjLct = :updateTime
             WHERE cepcjUid IN (:selectedUids)""",
            "isDeleted" to isDeleted, "updateTime" to updateTime, "selectedUids" to selectedUids)
    }

    /**
     * Looks up by the join's own uid, cepcjUid, not by an entry uid.
     */
    override suspend fun findByUid(uid: Long): ContentEntryParentChildJoin? =
        _db.queryOne("SELECT * FROM ContentEntryParentChildJoin WHERE cepcjUid = :uid",
            ContentEntryParentChildJoin.serializer(), "uid" to uid)

    override fun insert(entity: ContentEntryParentChildJoin): Long =
        _db.insert(entity, ContentEntryParentChildJoin.serializer())

    override suspend fun insertAsync(entity: ContentEntryParentChildJoin): Long =
        _db.insert(entity, ContentEntryParentChildJoin.serializer())

    override fun insertList(entityList: List<ContentEntryParentChildJoin>) {
        _db.insertList(entityList, ContentEntryParentChildJoin.serializer())
    }

    override fun update(entity: ContentEntryParentChildJoin) {
        _db.update(entity, ContentEntryParentChildJoin.serializer())
    }
}
