/*
 * Serves course permission queries and writes by wrapping a local CoursePermissionDao with HTTP
 * pulls from a remote repository endpoint. Most reads send a GET request named after the DAO
 * method and pass the response to the database's Door message handler. Suspend reads then return
 * the local DAO's answer. Flow reads give the local flow, plus the request block, to a
 * RepoDaoFlowHelper. Writes call the local DAO inside a repository change monitor for the
 * CoursePermission table, and three list queries go only to the local DAO.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import androidx.room.RoomDatabase

import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.ext.doorNodeIdHeader
import com.mineza.door.ext.pagingSourceLoadParameters
import com.mineza.door.ext.replicateHttpRequestCatchAndLog
import com.mineza.door.ext.replicateHttpRequestOrThrow
import com.mineza.door.ext.setRepoUrl
import com.mineza.door.http.RepoDaoFlowHelper
import com.mineza.door.http.RepositoryDaoWithFlowHelper
import com.mineza.door.paging.DoorRepositoryReplicatePullPagingSource
import com.mineza.door.paging.endOfPaginationReached
import com.mineza.door.replication.onClientRepoDoorMessageHttpResponse
import com.mineza.door.replication.withRepoChangeMonitorAsync
import com.mineza.lib.db.composites.CoursePermissionAndListDetail
import com.mineza.lib.db.entities.CoursePermission

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Same contract as CoursePermissionDao. Reads go through _db, _repo and _httpClient, and the local
 * answer always comes from _dao, so this class holds no query logic of its own.
 */
class CoursePermissionDao_Repo(
	val _db: RoomDatabase,
	val _repo: DoorDatabaseRepository,
	val _dao: CoursePermissionDao,
	val _httpClient: HttpClient,
	val _clientId: Long,
	val _endpoint: String,
): CoursePermissionDao(), RepositoryDaoWithFlowHelper {


	/**
	 * Built once from _repo and shared by every Flow-returning method below through asRepoFlow.
	 */
	override val repoDaoFlowHelper: RepoDaoFlowHelper = RepoDaoFlowHelper(_repo)
	
	/**
	 * Local data comes from _dao's paging source. The lambda holds the remote pull for a page, and
	 * both are combined by DoorRepositoryReplicatePullPagingSource.
	 */
	override fun findByClazzUidAsPagingSource(clazzUid: Long, includeDeleted: Boolean):
	        PagingSource<Int, CoursePermissionAndListDetail> {
		// The string key here matches the one used in the request path. Keep the two in step if
		// the endpoint is renamed.
		return DoorRepositoryReplicatePullPagingSource(_repo, 
			"CoursePermissionDao/findByClazzUidAsPagingSource",
			_dao.findByClazzUidAsPagingSource(clazzUid, includeDeleted),
			{ params ->
				_repo.replicateHttpRequestOrThrow("CoursePermissionDao/findByClazzUidAsPagingSource") {
					// Each request uses the same builder steps: repository URL for the method,
					// node id header, no-store cache control, then JSON-encoded arguments.
					val _response = _httpClient.get {
						setRepoUrl(_repo.config, "CoursePermissionDao/findByClazzUidAsPagingSource")
						doorNodeIdHeader(_repo)
						// The standard no-store directive tells HTTP caches not to keep this
						// request or its response, so each pull asks the server afresh.
						header("cache-control", "no-store")
						// Arguments are sent as their JSON text, so clazzUid 42 becomes the
						// parameter value 42 and includeDeleted true becomes true.
						parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
						parameter("includeDeleted", _repo.config.json.encodeToString(Boolean.serializer(), includeDeleted))
						// Adds the page's load parameters, with the key encoded by a nullable Int
						// serializer because a paging key may be null.
						pagingSourceLoadParameters(_repo.config.json, Int.serializer().nullable, params)
					}
					// The response is passed to the database's handler before the page result is
					// reported.
					_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
					// The lambda's result is this Boolean from the response, which tells the
					// paging source whether more pages remain.
					_response.endOfPaginationReached()
				}
			})
	}


	/**
	 * Pull first, then read locally. The returned entity is whatever _dao finds after the request
	 * block has finished, or null if there is no row.
	 */
	override suspend fun findByUidAndClazzUid(uid: Long, clazzUid: Long):
	        com.mineza.lib.db.entities.CoursePermission? {
		// This block uses replicateHttpRequestCatchAndLog, while the paging source above uses
		// replicateHttpRequestOrThrow. Keep that difference in mind when changing failure
		// handling.
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/findByUidAndClazzUid") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/findByUidAndClazzUid")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("uid", _repo.config.json.encodeToString(Long.serializer(), uid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}

		// Runs after the request block, so any rows the response handler stored are in place
		// before this local read.
		return _dao.findByUidAndClazzUid(uid, clazzUid)
	}

	/**
	 * Hands asRepoFlow the local flow for the same uid and clazzUid, together with a block that
	 * makes the matching remote request.
	 */
	override fun findByUidAndClazzUidAsFlow(uid: Long, clazzUid: Long): Flow<com.mineza.lib.db.entities.CoursePermission?> = repoDaoFlowHelper.asRepoFlow(
		_dao.findByUidAndClazzUidAsFlow(uid, clazzUid)) {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/findByUidAndClazzUidAsFlow") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/findByUidAndClazzUidAsFlow")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("uid", _repo.config.json.encodeToString(Long.serializer(), uid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}
	}


	/**
	 * No HTTP call is made here. The write goes straight to _dao, wrapped in a change monitor
	 * keyed by the table name.
	 */
	override suspend fun upsertAsync(coursePermission: CoursePermission) {
		// The table name passed here must match the entity being written so the monitor covers the
		// right table.
		_repo.withRepoChangeMonitorAsync("CoursePermission") {
			_dao.upsertAsync(coursePermission)
		}
	}

	/**
	 * Soft-delete update that follows the same monitored path as upsertAsync. cpUid, isDeleted and
	 * updateTime are passed through unchanged.
	 */
	override suspend fun setDeleted(cpUid: Long, isDeleted: Boolean, updateTime: Long) {
		_repo.withRepoChangeMonitorAsync("CoursePermission") {
			_dao.setDeleted(cpUid, isDeleted, updateTime)
		}
	}


	/**
	 * Local only, with no remote request, so the result reflects just the rows already on this
	 * node.
	 */
	override suspend fun personHasPermissionWithClazzByEnrolmentUidEntities2(accountPersonUid: Long,
			clazzEnrolmentUid: Long):
	        List<com.mineza.lib.db.composites.CoursePermissionAndEnrolment> {
		return _dao.personHasPermissionWithClazzByEnrolmentUidEntities2(accountPersonUid,
				clazzEnrolmentUid)
	}

	/**
	 * Pulls with both uids, then answers from the local DAO. It returns a Boolean, so no null
	 * result reaches the caller.
	 */
	override suspend fun userHasEnrolmentEditPermission(accountPersonUid: Long, clazzEnrolmentUid:
			Long): Boolean {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/userHasEnrolmentEditPermission") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/userHasEnrolmentEditPermission")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("clazzEnrolmentUid", _repo.config.json.encodeToString(Long.serializer(), clazzEnrolmentUid))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}

		// The local check runs after the pull block, whatever that block's outcome.
		return _dao.userHasEnrolmentEditPermission(accountPersonUid, clazzEnrolmentUid)
	}


	/**
	 * Local-only query, like personHasPermissionWithClazzByEnrolmentUidEntities2, with no
	 * replication request.
	 */
	override suspend fun personHasPermissionWithClazzEntities2(accountPersonUid: Long, clazzUid:
			Long):
	        List<com.mineza.lib.db.composites.CoursePermissionAndEnrolment> {
		return _dao.personHasPermissionWithClazzEntities2(accountPersonUid, clazzUid)
	}

	/**
	 * Flow form of personHasPermissionWithClazzAsync2. It sends the same three parameters, but
	 * under its own endpoint name.
	 */
	override fun personHasPermissionWithClazzAsFlow2(accountPersonUid: Long, clazzUid: Long,
			permission: Long): Flow<Boolean> = repoDaoFlowHelper.asRepoFlow(
		_dao.personHasPermissionWithClazzAsFlow2(accountPersonUid, clazzUid, permission)) {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/personHasPermissionWithClazzAsFlow2") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/personHasPermissionWithClazzAsFlow2")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
				// The permission value is sent as JSON text of the Long, so a value of 8 is sent
				// as 8.
				parameter("permission", _repo.config.json.encodeToString(Long.serializer(), permission))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}
	}

	/**
	 * Checks two permissions at once. Both permission values go to the server so the pull matches
	 * the local query's arguments.
	 */
	override fun personHasPermissionWithClazzPairAsFlow(accountPersonUid: Long, clazzUid: Long,
			firstPermission: Long, secondPermission: Long):
			Flow<com.mineza.lib.db.composites.PermissionPair?> = repoDaoFlowHelper.asRepoFlow(
		_dao.personHasPermissionWithClazzPairAsFlow(accountPersonUid, clazzUid, firstPermission,
			secondPermission)) {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/personHasPermissionWithClazzPairAsFlow") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/personHasPermissionWithClazzPairAsFlow")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
				parameter("firstPermission", _repo.config.json.encodeToString(Long.serializer(), firstPermission))
				parameter("secondPermission", _repo.config.json.encodeToString(Long.serializer(), secondPermission))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}
	}


	/**
	 * Suspend counterpart of the pair flow. It pulls with all four arguments, then reads the pair
	 * locally, which may be null.
	 */
	override suspend fun personHasPermissionWithClazzPairAsync(accountPersonUid: Long, clazzUid:
			Long, firstPermission: Long, secondPermission: Long):
	        com.mineza.lib.db.composites.PermissionPair? {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/personHasPermissionWithClazzPairAsync") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/personHasPermissionWithClazzPairAsync")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
				parameter("firstPermission", _repo.config.json.encodeToString(Long.serializer(), firstPermission))
				parameter("secondPermission", _repo.config.json.encodeToString(Long.serializer(), secondPermission))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}

		// Arguments are forwarded in the same order they were sent as parameters.
		return _dao.personHasPermissionWithClazzPairAsync(accountPersonUid, clazzUid,
				firstPermission, secondPermission)
	}


	/**
	 * Three-permission variant of the pair flow. Each permission is sent as its own named
	 * parameter.
	 */
	override fun personHasPermissionWithClazzTripleAsFlow(accountPersonUid: Long, clazzUid: Long,
			firstPermission: Long, secondPermission: Long, thirdPermission: Long):
			Flow<com.mineza.lib.db.composites.PermissionTriple?> = repoDaoFlowHelper.asRepoFlow(
		_dao.personHasPermissionWithClazzTripleAsFlow(accountPersonUid, clazzUid, firstPermission,
			secondPermission, thirdPermission)) {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/personHasPermissionWithClazzTripleAsFlow") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/personHasPermissionWithClazzTripleAsFlow")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
				parameter("firstPermission", _repo.config.json.encodeToString(Long.serializer(), firstPermission))
				parameter("secondPermission", _repo.config.json.encodeToString(Long.serializer(), secondPermission))
				parameter("thirdPermission", _repo.config.json.encodeToString(Long.serializer(), thirdPermission))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}
	}

	/**
	 * Single-permission check. Pulls under its own endpoint name, then returns the local DAO's
	 * Boolean.
	 */
	override suspend fun personHasPermissionWithClazzAsync2(accountPersonUid: Long, clazzUid: Long,
			permission: Long): Boolean {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/personHasPermissionWithClazzAsync2") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/personHasPermissionWithClazzAsync2")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
				parameter("permission", _repo.config.json.encodeToString(Long.serializer(), permission))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}

		return _dao.personHasPermissionWithClazzAsync2(accountPersonUid, clazzUid, permission)
	}


	/**
	 * Local-only list of CoursePermission rows for the account person, with no remote pull.
	 */
	override suspend fun findApplicableCoursePermissionEntitiesForAccountPerson(accountPersonUid:
			Long):
	        List<com.mineza.lib.db.entities.CoursePermission> {
		return _dao.findApplicableCoursePermissionEntitiesForAccountPerson(accountPersonUid)
	}


	/**
	 * Combines assignment, course and submitter uids in one flow. All four identifiers are sent so
	 * the pull covers the same scope as the local query.
	 */
	override fun userPermissionsForAssignmentSubmitterUid(accountPersonUid: Long, assignmentUid:
			Long, clazzUid: Long, submitterUid: Long):
			Flow<com.mineza.lib.db.composites.AssignmentPermissionAndActiveUserSubmitterUid?>
			= repoDaoFlowHelper.asRepoFlow(
		_dao.userPermissionsForAssignmentSubmitterUid(accountPersonUid, assignmentUid, clazzUid,
			submitterUid)) {
		_repo.replicateHttpRequestCatchAndLog("CoursePermissionDao/userPermissionsForAssignmentSubmitterUid") {
			val _response = _httpClient.get {
				setRepoUrl(_repo.config, "CoursePermissionDao/userPermissionsForAssignmentSubmitterUid")
				doorNodeIdHeader(_repo)
				header("cache-control", "no-store")
				parameter("accountPersonUid", _repo.config.json.encodeToString(Long.serializer(), accountPersonUid))
				parameter("assignmentUid", _repo.config.json.encodeToString(Long.serializer(), assignmentUid))
				parameter("clazzUid", _repo.config.json.encodeToString(Long.serializer(), clazzUid))
				// The last parameter added. The request then goes to the same response handler as
				// every other pull in this class.
				parameter("submitterUid", _repo.config.json.encodeToString(Long.serializer(), submitterUid))
			}
			_db.onClientRepoDoorMessageHttpResponse(_response, _repo.config.json)
		}
	}
}
