/*
 * Wraps a ClazzAssignmentDao delegate and routes every call to it. Read and query methods pass
 * straight through. Insert and upsert methods first give any ClazzAssignment whose caUid is 0 a
 * new id from the root database's primary key manager. Insert, upsert and update methods set caLct
 * to the current time before they delegate. The entities are changed in place, so after the call
 * the caller's objects hold the assigned uid and timestamp.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.composites.AssignmentSubmitterUidAndName
import com.mineza.lib.db.composites.ClazzAssignmentAndBlock
import com.mineza.lib.db.entities.AssignmentProgressSummary
import com.mineza.lib.db.entities.AssignmentSubmitterSummary
import com.mineza.lib.db.entities.ClazzAssignment
import com.mineza.lib.db.entities.ClazzAssignmentCourseBlockAndSubmitterUid
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseAssignmentMark
import com.mineza.lib.db.entities.CourseAssignmentSubmission
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.PeerReviewerAllocation

import kotlinx.coroutines.flow.Flow

/**
 * _db is used only to reach the root database's primary key manager; _dao receives every call
 * after the wrapper has prepared the entities.
 */
class ClazzAssignmentDao_DoorWrapper(
    private val _db: RoomDatabase,
    private val _dao: ClazzAssignmentDao
) : ClazzAssignmentDao() {
  /**
   * Reads, including those that return a Flow or a PagingSource, go unchanged to the delegate; the
   * wrapper adds nothing to the query or its result.
   */
  override fun findClazzAssignment(): ClazzAssignment =_dao.findClazzAssignment()
      

  override fun findByUidLive(uid: Long): Flow<ClazzAssignment?> = _dao.findByUidLive(uid)
      

  /**
   * Ids are drawn only for entities whose caUid is 0, and they are matched to those entities by
   * list order. For caUid values 0, 7, 0, two ids are requested: the first goes to element 0 and
   * the second to element 2, while element 1 keeps 7.
   */
  override suspend fun insertListAsync(entityList: List<ClazzAssignment>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    // map is eager, so every id is fetched before the next line runs. The next line's filter then
    // sees the same entities still at caUid 0, which keeps the iterator's count equal to the
    // number of assignments.
    val _generatedPks = entityList.filter{ it.caUid == 0L }.map {_pkManager.nextIdAsync(520)}.iterator()
    entityList.filter{ it.caUid == 0L}.forEach{ it.caUid = _generatedPks.next()}
    // systemTimeInMillis is called once per element, so entities in one list can carry caLct
    // values a clock tick apart.
    entityList.forEach { it.caLct = systemTimeInMillis() }
    _dao.insertListAsync(entityList)
  }

  /**
   * Blocking twin of insertListAsync: it uses nextId instead of nextIdAsync, with the same
   * ordering and the same timestamp rule.
   */
  override fun insertList(entityList: List<ClazzAssignment>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    val _generatedPks = entityList.filter{ it.caUid == 0L }.map {_pkManager.nextId(520)}.iterator()
    entityList.filter{ it.caUid == 0L}.forEach{ it.caUid = _generatedPks.next()}
    entityList.forEach { it.caLct = systemTimeInMillis() }
    _dao.insertList(entityList)
  }

  override suspend fun findByUidAsync(uid: Long): ClazzAssignment? =
      _dao.findByUidAsync(uid)

  override suspend fun findByUidWithBlockAsync(uid: Long): ClazzAssignmentAndBlock? =
      _dao.findByUidWithBlockAsync(uid)

  override suspend fun getLatestSubmissionTimeAllowed(assignmentUid: Long): Long? =
      _dao.getLatestSubmissionTimeAllowed(assignmentUid)

  /**
   * Same id and timestamp steps as insertListAsync. Entities that already carry a nonzero caUid
   * keep it, and only the 0 ones get a fresh id before the delegate upsert.
   */
  override suspend fun upsertListAsync(entities: List<ClazzAssignment>) {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    val _generatedPks = entities.filter{ it.caUid == 0L }.map {_pkManager.nextIdAsync(520)}.iterator()
    entities.filter{ it.caUid == 0L}.forEach{ it.caUid = _generatedPks.next()}
    entities.forEach { it.caLct = systemTimeInMillis() }
    _dao.upsertListAsync(entities)
  }

  override fun findByUidAndClazzUidAsFlow(uid: Long, clazzUid: Long):
      Flow<ClazzAssignment?> = _dao.findByUidAndClazzUidAsFlow(uid, clazzUid)

  override suspend fun findByUidAndClazzUidAsync(assignmentUid: Long, clazzUid: Long): ClazzAssignment? =
      _dao.findByUidAndClazzUidAsync(assignmentUid, clazzUid)

  override suspend fun findEnrolmentsByPersonUidAndAssignmentUid(assignmentUid: Long,
      accountPersonUid: Long): List<ClazzEnrolment> =
      _dao.findEnrolmentsByPersonUidAndAssignmentUid(assignmentUid, accountPersonUid)

  override suspend fun findCourseGroupMembersByPersonUidAndAssignmentUid(assignmentUid: Long,
      accountPersonUid: Long): List<CourseGroupMember> =
      _dao.findCourseGroupMembersByPersonUidAndAssignmentUid(assignmentUid, accountPersonUid)

  override fun getProgressSummaryForAssignment(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long,
    group: String
  ): Flow<AssignmentProgressSummary?> =
      _dao.getProgressSummaryForAssignment(assignmentUid, clazzUid, accountPersonUid, group)

  /**
   * caLct is not touched here. The caller supplies changeTime, and it is passed to the delegate as
   * is.
   */
  override suspend fun updateActiveByUid(
    cbUid: Long,
    active: Boolean,
    changeTime: Long
  ) {
    _dao.updateActiveByUid(cbUid, active, changeTime)
  }

  override suspend fun getMarkingTypeFromAssignment(uid: Long): Int? =
      _dao.getMarkingTypeFromAssignment(uid)

  override suspend fun getSubmitterUid(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long
  ): Long? = _dao.getSubmitterUid(assignmentUid, clazzUid, accountPersonUid)

  override fun getAssignmentSubmitterSummaryListForAssignment(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long,
    group: String,
    searchText: String,
    sortOption: Int
  ): PagingSource<Int, AssignmentSubmitterSummary> =
      _dao.getAssignmentSubmitterSummaryListForAssignment(assignmentUid, clazzUid,
      accountPersonUid, group, searchText, sortOption)

  override suspend fun findPeerReviewerAllocationsByPersonUidAndAssignmentUid(
    assignmentUid: Long,
    accountPersonUid: Long
  ): List<PeerReviewerAllocation> =
      _dao.findPeerReviewerAllocationsByPersonUidAndAssignmentUid(assignmentUid, accountPersonUid)

  override suspend fun getAllAssignmentsByClazzUidAsync(clazzUid: Long): List<ClazzAssignment> =
      _dao.getAllAssignmentsByClazzUidAsync(clazzUid)

  /**
   * As with updateActiveByUid, the wrapper stamps no time of its own. An empty uidList is
   * forwarded unchanged.
   */
  override suspend fun updateActiveByList(
    uidList: List<Long>,
    active: Boolean,
    changeTime: Long
  ) {
    _dao.updateActiveByList(uidList, active, changeTime)
  }

  override suspend fun getPeerReviewerAllocationsByAssignmentUid(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long
  ): List<PeerReviewerAllocation> =
      _dao.getPeerReviewerAllocationsByAssignmentUid(assignmentUid, clazzUid, accountPersonUid)

  override suspend fun getPeerReviewAllocationsForPerson(
    assignmentUid: Long,
    accountPersonUid: Long
  ): List<PeerReviewerAllocation> =
      _dao.getPeerReviewAllocationsForPerson(assignmentUid, accountPersonUid)

  override suspend fun getSubmitterUidsByClazzOrGroupSetUid(
    clazzUid: Long,
    groupSetUid: Long,
    time: Long
  ): List<Long> = _dao.getSubmitterUidsByClazzOrGroupSetUid(clazzUid, groupSetUid, time)

  override suspend fun getSubmitterUidsAndNameByClazzOrGroupSetUid(
    clazzUid: Long,
    groupSetUid: Long,
    date: Long,
    groupStr: String
  ): List<AssignmentSubmitterUidAndName> =
      _dao.getSubmitterUidsAndNameByClazzOrGroupSetUid(clazzUid, groupSetUid, date,
      groupStr)

  override suspend fun getCourseGroupMembersByAssignmentUid(assignmentUid: Long):
      List<CourseGroupMember> = _dao.getCourseGroupMembersByAssignmentUid(assignmentUid)

  override suspend fun getAssignmentSubmissionsByAssignmentUid(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long,
    group: String
  ): List<CourseAssignmentSubmission> =
      _dao.getAssignmentSubmissionsByAssignmentUid(assignmentUid, clazzUid, accountPersonUid,
      group)

  override suspend fun getGroupUidFromAssignment(uid: Long): Long? =
      _dao.getGroupUidFromAssignment(uid)

  override fun findAssignmentCourseBlockAndSubmitterUidAsFlow(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long
  ): Flow<ClazzAssignmentCourseBlockAndSubmitterUid?> =
      _dao.findAssignmentCourseBlockAndSubmitterUidAsFlow(assignmentUid, clazzUid, accountPersonUid)

  override suspend fun getSubmitterCountFromAssignment(
    groupUid: Long,
    clazzUid: Long,
    group: String
  ): Int = _dao.getSubmitterCountFromAssignment(groupUid, clazzUid, group)

  override suspend fun getAssignmentMarksByAssignmentUid(
    assignmentUid: Long,
    clazzUid: Long,
    accountPersonUid: Long,
    group: String
  ): List<CourseAssignmentMark> = _dao.getAssignmentMarksByAssignmentUid(assignmentUid,
      clazzUid, accountPersonUid, group)

  /**
   * The return value is the caUid the entity holds after this method, not anything the delegate
   * returns. An entity arriving with caUid 42 asks for no id and returns 42; one arriving with 0
   * returns the newly drawn id.
   */
  override suspend fun insertAsync(entity: ClazzAssignment): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    // Only a caUid of exactly 0 counts as unassigned. Any other value, negative ones included, is
    // kept.
    if(entity.caUid == 0L) {
      entity.caUid = _pkManager.nextIdAsync(520)
    }
    // The stamp is set after the id and before the delegate call, so the stored row carries it.
    entity.caLct = systemTimeInMillis()
    _dao.insertAsync(entity)
    return entity.caUid
  }

  /**
   * Blocking twin of insertAsync, drawing its id with nextId and returning the caUid held after
   * assignment.
   */
  override fun insert(entity: ClazzAssignment): Long {
    val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
    if(entity.caUid == 0L) {
      entity.caUid = _pkManager.nextId(520)
    }
    entity.caLct = systemTimeInMillis()
    _dao.insert(entity)
    return entity.caUid
  }

  /**
   * Updates assign no id, so an entity with caUid 0 reaches the delegate unchanged; only caLct is
   * refreshed.
   */
  override suspend fun updateAsync(clazzAssignment: ClazzAssignment) {
    clazzAssignment.caLct = systemTimeInMillis()
    _dao.updateAsync(clazzAssignment)
  }

  /**
   * Blocking twin of updateAsync: it stamps caLct and then delegates.
   */
  override fun update(entity: ClazzAssignment) {
    entity.caLct = systemTimeInMillis()
    _dao.update(entity)
  }

  /**
   * Each element is stamped with its own systemTimeInMillis call before the whole list is
   * delegated at once.
   */
  override suspend fun updateListAsync(entityList: List<ClazzAssignment>) {
    entityList.forEach { it.caLct = systemTimeInMillis() }
    _dao.updateListAsync(entityList)
  }
}
