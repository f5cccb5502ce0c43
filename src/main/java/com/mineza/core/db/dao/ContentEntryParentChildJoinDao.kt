/*
 * Declares the operations on the links that form the content tree, where each join pairs a parent
 * entry uid with a child entry uid. It covers listing links, finding parents and ordered children,
 * finding root entries, and moving links or flagging them as deleted in bulk.
 * ContentEntryParentChildJoinDao_JdbcImpl implements them with SQL.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.ContentEntry
import com.mineza.lib.db.entities.ContentEntryParentChildJoin

/**
 * Data access for the parent/child links between content entries (ContentEntryParentChildJoin).
 */
abstract class ContentEntryParentChildJoinDao {

    abstract suspend fun insertListAsync(entityList: List<ContentEntryParentChildJoin>)

    abstract fun publicContentEntryParentChildJoins(): List<ContentEntryParentChildJoin>

    abstract fun all(): List<ContentEntryParentChildJoin>

    /**
     * An entry can have several parent joins, and the JDBC implementation returns one of them with
     * LIMIT 1 and no ordering.
     */
    abstract fun findParentByChildUuids(childEntryContentUid: Long): ContentEntryParentChildJoin?

    abstract fun findListOfParentsByChildUuid(childEntryContentUid: Long): List<ContentEntryParentChildJoin>

    abstract suspend fun findListOfChildsByParentUuid(parentUid: Long): List<ContentEntryParentChildJoin>

    abstract fun findJoinByParentChildUuids(parentUid: Long, childUid: Long): ContentEntryParentChildJoin?

    abstract suspend fun selectTopEntries(): List<ContentEntry>

    abstract fun replaceList(entries: List<ContentEntryParentChildJoin>)

    abstract fun insertWithReplace(parentChildJoin: ContentEntryParentChildJoin)

    /**
     * selectedItems are join uids, and contentEntryUid becomes their new parent.
     */
    abstract suspend fun moveListOfEntriesToNewParent(
        contentEntryUid: Long,
        selectedItems: List<Long>,
        updateTime: Long,
    )

    abstract suspend fun setEntriesDeleted(selectedUids: List<Long>, isDeleted: Boolean, updateTime: Long)

    abstract suspend fun findByUid(uid: Long): ContentEntryParentChildJoin?

    abstract fun insert(entity: ContentEntryParentChildJoin): Long

    abstract suspend fun insertAsync(entity: ContentEntryParentChildJoin): Long

    abstract fun insertList(entityList: List<ContentEntryParentChildJoin>)

    abstract fun update(entity: ContentEntryParentChildJoin)
}
