package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A report of an error that occurred in the app.
 */
@Serializable
data class ErrorReport(
    var errUid: Long = 0L,
    var errCode: Int = 0,
    var errSeverity: Int = 0,
    var errTimestamp: Long = 0L,
    var errPresenterUri: String? = null,
    var errAppVersion: String? = null,
    var errVersionCode: Int = 0,
    var errOperatingSys: String? = null,
    var errOsVersion: String? = null,
    var errMessage: String? = null,
    var errStackTrace: String? = null,
    var errLct: Long = 0L,
)
