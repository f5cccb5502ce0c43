/*
 * Wraps a CourseAssignmentSubmissionDao so that every write first fills in key and timestamp
 * fields, while every read passes straight through to the wrapped DAO. Before any insert, an
 * entity whose casUid is 0 gets a fresh key from the root database's doorPrimaryKeyManager, always
 * using the constant 522, and every inserted or updated entity gets casTimestamp set to the
 * current time. The entities are changed in place, so callers see the assigned key and timestamp
 * afterwards.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.CourseAssignmentSubmission

import kotlinx.coroutines.flow.Flow

/**
 * _db is used only to reach the primary key manager through rootDatabase; all queries and writes
 * go to _dao.
 */
class CourseAssignmentSubmissionDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: CourseAssignmentSubmissionDao
) : CourseAssignmentSubmissionDao() {

  /**
   * Keys are taken one at a time inside the loop, so a list of three new entities makes three
   * nextIdAsync calls before the single batch insert.
   */
  override suspend fun insertListAsync(entityList: List<CourseAssignmentSubmission>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.casUid == 0L) {
        it.casUid = _pkManager.nextIdAsync(522)
      }
      // The timestamp is overwritten on every entity, including ones whose casUid was already set,
      // so a caller-supplied casTimestamp never survives an insert.
      it.casTimestamp = systemTimeInMillis()
    }
    // The delegate receives the same list object that was just mutated.
    _dao.insertListAsync(entityList)
  }

  /**
   * Read methods forward their arguments unchanged; parameter order differs between methods
   * (assignment first here, submitter first in others), so match each signature when calling.
   */
  override fun getAllSubmissionsFromSubmitter(assignmentUid: Long, submitterUid: Long):
      PagingSource<Int, CourseAssignmentSubmission> {
    return _dao.getAllSubmissionsFromSubmitter(assignmentUid, submitterUid)
  }

  override fun getAllSubmissionsForUser(accountPersonUid: Long, assignmentUid: Long):
      Flow<List<CourseAssignmentSubmission>> {
    return _dao.getAllSubmissionsForUser(accountPersonUid, assignmentUid)
  }

  override fun getAllSubmissionsFromSubmitterAsFlow(submitterUid: Long, assignmentUid: Long):
      Flow<List<CourseAssignmentSubmission>> {
    return _dao.getAllSubmissionsFromSubmitterAsFlow(submitterUid, assignmentUid)
  }

  override suspend fun getLatestSubmissionForUserAsync(accountPersonUid: Long, assignmentUid: Long):
      CourseAssignmentSubmission? {
    return _dao.getLatestSubmissionForUserAsync(accountPersonUid, assignmentUid)
  }

  override suspend fun doesUserHaveSubmissions(accountPersonUid: Long, assignmentUid: Long):
      Boolean {
    return _dao.doesUserHaveSubmissions(accountPersonUid, assignmentUid)
  }

  override suspend fun countFileSubmissionFromStudent(assignmentUid: Long, submitterUid: Long):
      Int {
    return _dao.countFileSubmissionFromStudent(assignmentUid, submitterUid)
  }

  override suspend fun countSubmissionsFromSubmitter(assignmentUid: Long, submitterUid: Long): Int {
    return _dao.countSubmissionsFromSubmitter(assignmentUid, submitterUid)
  }

  override fun getStatusOfAssignmentForSubmitter(assignmentUid: Long, submitterUid: Long):
      Flow<Int> {
    return _dao.getStatusOfAssignmentForSubmitter(assignmentUid, submitterUid)
  }

  override suspend fun findLastSubmissionFromStudent(submitterUid: Long, assignmentUid: Long):
      CourseAssignmentSubmission? {
    return _dao.findLastSubmissionFromStudent(submitterUid, assignmentUid)
  }

  override fun checkNoSubmissionsMade(assignmentUid: Long): Flow<Boolean> {
    return _dao.checkNoSubmissionsMade(assignmentUid)
  }

  override suspend fun checkNoSubmissionsMadeAsync(assignmentUid: Long): Boolean {
    return _dao.checkNoSubmissionsMadeAsync(assignmentUid)
  }

  override fun checkNoSubmissionsMadeFlow(assignmentUid: Long): Flow<Boolean> {
    return _dao.checkNoSubmissionsMadeFlow(assignmentUid)
  }

  override fun findByUidAsFlow(submissionUid: Long): Flow<CourseAssignmentSubmission?> {
    return _dao.findByUidAsFlow(submissionUid)
  }

  override fun findByAssignmentUidAndAccountPersonUid(accountPersonUid: Long, assignmentUid: Long):
      Flow<List<CourseAssignmentSubmission>> {
    return _dao.findByAssignmentUidAndAccountPersonUid(accountPersonUid, assignmentUid)
  }

  /**
   * The returned key is entity.casUid after assignment, not the delegate's return value: an entity
   * with casUid 0 returns the key from nextId, and one with casUid 42 returns 42.
   */
  override fun insert(entity: CourseAssignmentSubmission): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.casUid == 0L) {
      entity.casUid = _pkManager.nextId(522)
    }
    entity.casTimestamp = systemTimeInMillis()
    _dao.insert(entity)
    return entity.casUid
  }

  /**
   * Same as insert, but takes the key through the suspending nextIdAsync.
   */
  override suspend fun insertAsync(entity: CourseAssignmentSubmission): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.casUid == 0L) {
      entity.casUid = _pkManager.nextIdAsync(522)
    }
    entity.casTimestamp = systemTimeInMillis()
    _dao.insertAsync(entity)
    return entity.casUid
  }

  override fun insertList(entityList: List<CourseAssignmentSubmission>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    entityList.forEach {
      if(it.casUid == 0L) {
        it.casUid = _pkManager.nextId(522)
      }
      it.casTimestamp = systemTimeInMillis()
    }
    _dao.insertList(entityList)
  }

  /**
   * Update refreshes only the timestamp; an entity with casUid 0 is passed on with that key
   * unchanged.
   */
  override fun update(entity: CourseAssignmentSubmission) {
    entity.casTimestamp = systemTimeInMillis()
    _dao.update(entity)
  }
}
