package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A uid with the id of its label text.
 */
@Serializable
data class UidAndLabel(
    var uid: Long = 0L,
    var labelTextId: Int = 0,
)
