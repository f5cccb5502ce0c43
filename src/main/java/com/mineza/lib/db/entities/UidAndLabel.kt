package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A uid with the id of its label text, or the label text itself where it is stored as text.
 */
@Serializable
data class UidAndLabel(
    var uid: Long = 0L,
    var labelTextId: Int = 0,
    var labelText: String? = null,
)
