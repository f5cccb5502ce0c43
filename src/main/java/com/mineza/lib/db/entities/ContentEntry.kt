package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A piece of learning content, or a folder of content entries.
 */
@Serializable
data class ContentEntry(
    var contentEntryUid: Long = 0L,
    var contentEntryTitle: String? = null,
    var contentEntryDescription: String? = null,
    var contentEntryAuthor: String? = null,
    var contentEntryLeaf: Boolean = false,
    var contentEntryPublic: Boolean = false,
    var contentEntryInactive: Boolean = false,
    var contentEntryLct: Long = 0L,
)
