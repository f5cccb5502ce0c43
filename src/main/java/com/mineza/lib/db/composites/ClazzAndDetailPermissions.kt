package com.mineza.lib.db.composites

import com.mineza.lib.db.entities.Clazz
import kotlinx.serialization.Serializable

/**
 * Course shown on its detail screen, loaded together with the viewer's permissions.
 */
@Serializable
data class ClazzAndDetailPermissions(
    var clazz: Clazz? = null,
)
