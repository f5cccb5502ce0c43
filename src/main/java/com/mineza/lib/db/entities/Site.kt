package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * The site (workspace) this database serves, with its sign-up settings.
 */
@Serializable
data class Site(
    var siteUid: Long = 0L,
    var siteName: String? = null,
    var siteGuestLogin: Boolean = false,
    var siteRegistrationAllowed: Boolean = false,
    var siteAuthSalt: String? = null,
    var siteLct: Long = 0L,
)
