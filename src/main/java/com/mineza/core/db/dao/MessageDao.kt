package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.lib.db.composites.MessageAndOtherPerson
import com.mineza.lib.db.entities.Message

/**
 * Data access for messages between persons (Message) and the conversations they form.
 */
abstract class MessageDao {

    /**
     * Pages the messages exchanged between the two persons, in either direction.
     */
    abstract fun messagesFromOtherUserAsPagingSource(
        accountPersonUid: Long,
        otherPersonUid: Long,
    ): PagingSource<Int, Message>

    /**
     * searchQuery narrows conversations by the other person's name.
     */
    abstract fun conversationsForUserAsPagingSource(
        searchQuery: String,
        accountPersonUid: Long,
    ): PagingSource<Int, MessageAndOtherPerson>

    /**
     * Returns nothing, so no generated key comes back.
     */
    abstract suspend fun insert(message: Message)
}
