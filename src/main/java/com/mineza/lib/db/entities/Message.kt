package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A direct message from one person to another.
 */
@Serializable
data class Message(
    var messageUid: Long = 0L,
    var messageSenderPersonUid: Long = 0L,
    var messageToPersonUid: Long = 0L,
    var messageText: String? = null,
    var messageTimestamp: Long = 0L,
    var messageLct: Long = 0L,
)
