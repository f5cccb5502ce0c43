/*
 * Wraps a CourseAssignmentSubmissionFileDao and stamps entities before each write reaches it. Each
 * insert gives an entity whose casaUid is 0 a new key from the root database's primary key
 * manager, then sets casaTimestamp to the current time. Updates only restamp the timestamp.
 * Queries, updateUri and setDeleted pass straight through. Blocking methods call nextId and
 * suspend methods call nextIdAsync, always with the same argument.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.composites.CourseAssignmentSubmissionFileAndTransferJob
import com.mineza.lib.db.entities.CourseAssignmentSubmissionFile

import kotlinx.coroutines.flow.Flow

/**
 * Extends the DAO type it wraps, so callers can use it in place of _dao. _db is used only to reach
 * the root database's key manager.
 */
class CourseAssignmentSubmissionFileDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: CourseAssignmentSubmissionFileDao
) : CourseAssignmentSubmissionFileDao() {

    override suspend fun insertListAsync(entityList: List<CourseAssignmentSubmissionFile>) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        // Entities are changed in place, so the caller's list sees the new uids and timestamps
        // after the call.
        entityList.forEach {
            // Only 0 counts as unset. A nonzero casaUid chosen by the caller is kept as is.
            if(it.casaUid == 0L) {
                it.casaUid = _pkManager.nextIdAsync(90)
            }
            // Overwrites any timestamp the entity already carried.
            it.casaTimestamp = systemTimeInMillis()
        }
        _dao.insertListAsync(entityList)
    }

    override fun getBySubmissionUid(submissionUid: Long): Flow<List<CourseAssignmentSubmissionFileAndTransferJob>> {
        return _dao.getBySubmissionUid(submissionUid)
    }

    override fun getByAssignmentUidAndPersonUid(accountPersonUid: Long, assignmentUid: Long):
            Flow<List<CourseAssignmentSubmissionFileAndTransferJob>> {
        return _dao.getByAssignmentUidAndPersonUid(accountPersonUid, assignmentUid)
    }

    override fun getAllSubmissionFilesFromSubmitterAsFlow(submitterUid: Long, assignmentUid: Long):
            Flow<List<CourseAssignmentSubmissionFileAndTransferJob>> {
        return _dao.getAllSubmissionFilesFromSubmitterAsFlow(submitterUid, assignmentUid)
    }

    override suspend fun updateUri(casaUid: Long, uri: String, updateTime: Long) {
        // Unlike update, this leaves casaTimestamp alone and relies on the caller's updateTime.
        _dao.updateUri(casaUid, uri, updateTime)
    }

    override suspend fun setDeleted(casaUid: Long, deleted: Boolean, updateTime: Long) {
        _dao.setDeleted(casaUid, deleted, updateTime)
    }

    override fun insert(entity: CourseAssignmentSubmissionFile): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.casaUid == 0L) {
            entity.casaUid = _pkManager.nextId(90)
        }
        entity.casaTimestamp = systemTimeInMillis()
        _dao.insert(entity)
        // Returns casaUid rather than the result of _dao.insert. An entity passed with casaUid 0
        // gets back the key that nextId issued.
        return entity.casaUid
    }

    override suspend fun insertAsync(entity: CourseAssignmentSubmissionFile): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(entity.casaUid == 0L) {
            entity.casaUid = _pkManager.nextIdAsync(90)
        }
        entity.casaTimestamp = systemTimeInMillis()
        _dao.insertAsync(entity)
        return entity.casaUid
    }

    override fun insertList(entityList: List<CourseAssignmentSubmissionFile>) {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        entityList.forEach {
            if(it.casaUid == 0L) {
                it.casaUid = _pkManager.nextId(90)
            }
            it.casaTimestamp = systemTimeInMillis()
        }
        _dao.insertList(entityList)
    }

    override fun update(entity: CourseAssignmentSubmissionFile) {
        entity.casaTimestamp = systemTimeInMillis()
        _dao.update(entity)
    }
}
