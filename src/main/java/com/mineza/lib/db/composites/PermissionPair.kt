package com.mineza.lib.db.composites

import kotlinx.serialization.Serializable

/**
 * Whether a person holds each of two permissions.
 */
@Serializable
data class PermissionPair(
    var firstPermission: Boolean = false,
    var secondPermission: Boolean = false,
)
