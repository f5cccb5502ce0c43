/*
 * Implements the messaging queries on MinezaDatabase. A conversation is the set of messages
 * between two persons in either direction, so both queries test sender and recipient both ways
 * round. The conversation list takes each message involving the account person and keeps it only
 * if it is the newest in its conversation. It then joins the person at the other end for display
 * and name search.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.MessageAndOtherPerson
import com.mineza.lib.db.entities.Message

/**
 * In conversationsForUserAsPagingSource a message survives only when the correlated subquery
 * returns its own uid; that subquery orders the conversation by messageTimestamp, then messageUid,
 * both descending. Example: account 1 and person 2 exchange uid 10 and uid 11, both at time 50.
 * The tie goes to uid 11, so that row alone stands for the conversation, and Person is person 2
 * whichever of them sent it. A non-empty search drops conversations whose other person has no
 * Person row, since the name is then a single space.
 */
class MessageDao_JdbcImpl(private val _db: MinezaDatabase) : MessageDao() {

    /** Messages either way between the two persons, newest first. */
    override fun messagesFromOtherUserAsPagingSource(accountPersonUid: Long, otherPersonUid: Long): PagingSource<Int, Message> =
        _db.queryPagingSource("""
            SELECT * FROM Message
             WHERE (messageSenderPersonUid = :accountPersonUid AND messageToPersonUid = :otherPersonUid)
                OR (messageSenderPersonUid = :otherPersonUid AND messageToPersonUid = :accountPersonUid)
             ORDER BY messageTimestamp DESC, messageUid DESC""",
            Message.serializer(), "accountPersonUid" to accountPersonUid, "otherPersonUid" to otherPersonUid)

    /**
     * The latest message of each conversation of the account person, newest first, with the other
     * person; [searchQuery] is plain text matched within the other person's name ("" matches all).
     */
    override fun conversationsForUserAsPagingSource(searchQuery: String, accountPersonUid: Long): PagingSource<Int, MessageAndOtherPerson> =
        _db.queryPagingSource("""
            SELECT Message.*, Person.*, PersonPicture.*
              FROM Message
                   LEFT JOIN Person ON Person.personUid = CASE WHEN Message.messageSenderPersonUid = :accountPersonUid
                                                              THEN Message.messageToPersonUid
                                                              ELSE Message.messageSenderPersonUid END
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
             WHERE (Message.messageSenderPersonUid = :accountPersonUid OR Message.messageToPersonUid = :accountPersonUid)
               AND Message.messageUid = (
                   SELECT Latest.messageUid FROM Message Latest
                    WHERE (Latest.messageSenderPersonUid = Message.messageSenderPersonUid
                           AND Latest.messageToPersonUid = Message.messageToPersonUid)
                       OR (Latest.messageSenderPersonUid = Message.messageToPersonUid
                           AND Latest.messageToPersonUid = Message.messageSenderPersonUid)
                    ORDER BY Latest.messageTimestamp DESC, Latest.messageUid DESC LIMIT 1)
               AND (:searchQuery = ''
                    OR (COALESCE(Person.firstNames, '') || ' ' || COALESCE(Person.lastName, ''))
                       LIKE '%' || :searchQuery || '%')
             ORDER BY Message.messageTimestamp DESC, Message.messageUid DESC""",
            MessageAndOtherPerson.serializer(), "searchQuery" to searchQuery, "accountPersonUid" to accountPersonUid)

    /**
     * Returns nothing and discards whatever _db.insert gives back.
     */
    override suspend fun insert(message: Message) {
        _db.insert(message, Message.serializer())
    }
}
