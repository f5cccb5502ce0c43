/*
 * Declares how error reports are stored and read back: insert one, fetch one by uid, or list those
 * sharing an error code.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.ErrorReport

/**
 * Data access for error reports (ErrorReport).
 */
abstract class ErrorReportDao {

    abstract suspend fun insertAsync(errorReport: ErrorReport): Long

    abstract suspend fun findByUidAsync(errUid: Long): ErrorReport?

    abstract suspend fun findByErrorCode(errCode: Int): List<ErrorReport>
}
