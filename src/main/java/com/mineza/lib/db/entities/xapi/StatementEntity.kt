package com.mineza.lib.db.entities.xapi

import kotlinx.serialization.Serializable

/**
 * An xAPI statement: an actor did a verb to an object, with its result and context.
 */
@Serializable
data class StatementEntity(
    var statementIdHi: Long = 0L,
    var statementIdLo: Long = 0L,
    var statementActorUid: Long = 0L,
    var statementActorPersonUid: Long = 0L,
    var statementVerbUid: Long = 0L,
    var statementObjectUid: Long = 0L,
    var statementContentEntryUid: Long = 0L,
    var statementCbUid: Long = 0L,
    var statementClazzUid: Long = 0L,
    var contextRegistrationHi: Long = 0L,
    var contextRegistrationLo: Long = 0L,
    var resultCompletion: Boolean? = null,
    var resultSuccess: Int? = null,
    var resultScoreScaled: Float? = null,
    var resultScoreRaw: Float? = null,
    var resultProgress: Int? = null,
    var resultDuration: Long? = null,
    var timestamp: Long = 0L,
    var stored: Long = 0L,
    var isSubStatement: Boolean = false,
    var completionOrProgress: Boolean = false,
    var contentEntryRoot: Boolean = false,
    var statementLct: Long = 0L,
)
