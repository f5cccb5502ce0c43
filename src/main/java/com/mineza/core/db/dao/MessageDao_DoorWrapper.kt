/*
 * Wraps a MessageDao so that both paging reads pass straight to the wrapped DAO, while insert
 * first fills in the message's primary key and its messageLct time before delegating.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.composites.MessageAndOtherPerson
import com.mineza.lib.db.entities.Message

/**
 * DoorWrapper for a DAO. Will wrap all write (insert, delete, update, etc) methods
 */
class MessageDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: MessageDao,
) : MessageDao() {


    override fun messagesFromOtherUserAsPagingSource(
        accountPersonUid: Long,
        otherPersonUid: Long,
    ): PagingSource<Int, Message> {
        return _dao.messagesFromOtherUserAsPagingSource(accountPersonUid, otherPersonUid)
    }

    override fun conversationsForUserAsPagingSource(
        searchQuery: String,
        accountPersonUid: Long,
    ): PagingSource<Int, MessageAndOtherPerson> {
        return _dao.conversationsForUserAsPagingSource(searchQuery, accountPersonUid)
    }

    override suspend fun insert(message: Message) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        // A uid of 0 counts as unset, so a new id is drawn from the root database's key manager
        // only then; a uid the caller supplied is kept as is.
        if(message.messageUid == 0L)
            message.messageUid = _pkManager.nextIdAsync(126)

        // The time is set on every insert and overwrites any messageLct the caller gave; the
        // message object itself is changed, so the caller sees the new uid and time after the
        // call.
        val _currentTime = systemTimeInMillis()
        
        message.messageLct = _currentTime
        
        _dao.insert(message)
    }

}
