package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Clazz
import com.mineza.lib.db.entities.ClazzInvite
import kotlinx.serialization.Serializable

/**
 * A course invite with the course it invites to.
 */
@Serializable
data class ClazzInviteAndClazz(
    var clazzInvite: ClazzInvite? = null,
    var clazz: Clazz? = null,
)
