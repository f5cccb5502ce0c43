/*
 * Wraps an ErrorReportDao. Inserts are given a uid and a fresh errLct timestamp before they reach
 * the wrapped DAO. Lookups pass straight through.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.ErrorReport

class ErrorReportDao_DoorWrapper(
        private val _db: RoomDatabase,
        private val _dao: ErrorReportDao
        ) : ErrorReportDao() {

    override suspend fun insertAsync(errorReport: ErrorReport): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        // Only a uid of 0 counts as unset. A nonzero uid from the caller is kept as is, and
        // duplicates are not checked here.
        if(errorReport.errUid == 0L) {
            errorReport.errUid = _pkManager.nextIdAsync(419)
        }
        errorReport.errLct = systemTimeInMillis()
        _dao.insertAsync(errorReport)
        // Returns the uid held on the entity, not the wrapped DAO's result, so callers get the
        // generated id.
        return errorReport.errUid
    }

    override suspend fun findByUidAsync(errUid: Long): ErrorReport? {
        return _dao.findByUidAsync(errUid)
    }


    override suspend fun findByErrorCode(errCode: Int): List<ErrorReport>  {
        return _dao.findByErrorCode(errCode)
    }


}
