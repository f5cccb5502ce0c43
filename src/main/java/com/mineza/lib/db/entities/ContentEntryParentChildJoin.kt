package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * Link placing a content entry as a child of a parent content entry.
 */
@Serializable
data class ContentEntryParentChildJoin(
    var cepcjUid: Long = 0L,
    var cepcjParentContentEntryUid: Long = 0L,
    var cepcjChildContentEntryUid: Long = 0L,
    var cepcjChildIndex: Int = 0,
    var cepcjDeleted: Boolean = false,
    var cepcjLct: Long = 0L,
) {
    companion object {
        /**
         * As a const val, this value is inlined into callers, which must be recompiled when it
         * changes.
         */
        const val TABLE_ID: Int = 7
    }
}
