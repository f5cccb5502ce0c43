package com.mineza.lib.db.composites

import kotlinx.serialization.Serializable

/**
 * Whether a person holds each of three permissions.
 */
@Serializable
data class PermissionTriple(
    var firstPermission: Boolean = false,
    var secondPermission: Boolean = false,
    var thirdPermission: Boolean = false,
)
