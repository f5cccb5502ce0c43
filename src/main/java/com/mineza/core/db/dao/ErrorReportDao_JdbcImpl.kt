/*
 * Maps each error report call to one MinezaDatabase operation: an insert that returns a Long, a
 * single-row lookup by errUid, or a list lookup by errCode.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ErrorReport

class ErrorReportDao_JdbcImpl(private val _db: MinezaDatabase) : ErrorReportDao() {

    override suspend fun insertAsync(errorReport: ErrorReport): Long =
        _db.insert(errorReport, ErrorReport.serializer())

    override suspend fun findByUidAsync(errUid: Long): ErrorReport? =
        _db.queryOne("SELECT * FROM ErrorReport WHERE errUid = :errUid", ErrorReport.serializer(), "errUid" to errUid)

    /**
     * Returns every report with that code, in no set order, since the query has no ORDER BY.
     */
    override suspend fun findByErrorCode(errCode: Int): List<ErrorReport> =
        _db.query("SELECT * FROM ErrorReport WHERE errCode = :errCode", ErrorReport.serializer(), "errCode" to errCode)
}
