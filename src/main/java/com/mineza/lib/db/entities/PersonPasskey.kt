package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A passkey (WebAuthn credential) registered by a person.
 */
@Serializable
data class PersonPasskey(
    var personPasskeyUid: Long = 0L,
    var personPasskeyPersonUid: Long = 0L,
    var personPasskeyCredentialId: String? = null,
    var personPasskeyPublicKey: String? = null,
    var personPasskeyDeviceName: String? = null,
    var personPasskeyRevoked: Boolean = false,
    var personPasskeyLct: Long = 0L,
)
