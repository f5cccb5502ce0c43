/*
 * Serves ClazzEnrolmentDao queries over HTTP. Each extension function decodes its query parameters
 * from JSON strings and calls the matching DAO query. It wraps each returned row, and each row
 * joined to it, as a DoorReplicationEntity tagged with a numeric table id. These go back in a
 * DoorMessage sent from this database's node id to the requesting node. Numeric parameters that
 * are absent default to zero, while searchText stays null. The paged endpoints load one page, run
 * extra queries with the same filters to gather related rows, and report in a header whether
 * paging has ended.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.PERMISSION_LEARNINGRECORD_VIEW
import com.mineza.core.db.dao.xapi.StatementDao
import com.mineza.door.ext.doorWrapper
import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.ext.requirePagingSourceLoadParams
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.log.DoorLogLevel
import com.mineza.door.message.DoorMessage
import com.mineza.door.paging.getLimit
import com.mineza.door.paging.getOffset
import com.mineza.door.paging.loadPageDataForHttp
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.LeavingReason
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import com.mineza.lib.db.entities.xapi.ActorEntity
import com.mineza.lib.db.entities.xapi.GroupMemberActorJoin
import com.mineza.lib.db.entities.xapi.StatementEntity
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * Finds one enrolment by enrolmentUid. The reply holds nothing if no row matches, or else the
 * enrolment followed by its leaving reason when one is attached.
 */
public suspend fun ClazzEnrolmentDao . findEnrolmentWithLeavingReason_DoorHttp (
  serverConfig: DoorHttpServerConfig, request: DoorJsonRequest
): DoorJsonResponse {
  val __json = serverConfig.json
  // The raw parameter is parsed as JSON, so "42" becomes 42L. A value that isn't a number makes
  // decodeFromString throw instead of falling back to 0. An absent parameter gives 0L, which is
  // then queried like any other uid.
  val enrolmentUid = request.queryParam("enrolmentUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val _result = findEnrolmentWithLeavingReason(enrolmentUid = enrolmentUid)
  val _entities = buildList{
// A null result leaves the list empty, but a DoorMessage is still built and returned, so the
// caller gets an empty batch rather than an error.
if(_result != null) {
  add(DoorReplicationEntity(tableId = 65, entityPk = 0L,
      entityJson = 
        __json.encodeToJsonElement(ClazzEnrolment.serializer(), _result).jsonObject))
}
// The leaving reason is added after the enrolment and only when the joined object is non-null.
if(_result != null) {
  _result.leavingReason?.also{
    add(DoorReplicationEntity(tableId = 410, entityPk = 0L,
        entityJson = 
          __json.encodeToJsonElement(LeavingReason.serializer(), it).jsonObject))
  }
}
}
  // The same node id fills the message's fromNodeId and the door-node-id header, so the body and
  // the header name the same sender.
  val _nodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(responseBody = __json.encodeToString(
      DoorMessage.serializer(), DoorMessage(what = 2, fromNodeId = _nodeId,
      toNodeId = request.requireNodeId(), entities = _entities)),
      headers = listOf("door-node-id" to _nodeId.toString()))
}


/**
 * Returns every enrolment the DAO reports for the class, the person and the given time. Each row
 * maps to exactly one entity, so an empty result sends an empty message.
 */
public suspend fun ClazzEnrolmentDao . getAllEnrolmentsAtTimeByClazzAndPerson_DoorHttp (
  serverConfig: DoorHttpServerConfig, request: DoorJsonRequest
): DoorJsonResponse {
  val __json = serverConfig.json
  val clazzUid = request.queryParam("clazzUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val accountPersonUid = request.queryParam("accountPersonUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val time = request.queryParam("time")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val _result = getAllEnrolmentsAtTimeByClazzAndPerson(clazzUid = clazzUid, accountPersonUid =
      accountPersonUid, time = time)
  val _entities = _result.map{
    DoorReplicationEntity(tableId = 65, entityPk = 0L, entityJson = 
        __json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
  }
  val _nodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(responseBody = __json.encodeToString(
      DoorMessage.serializer(), DoorMessage(what = 2, fromNodeId = _nodeId,
      toNodeId = request.requireNodeId(), entities = _entities)),
      headers = listOf("door-node-id" to _nodeId.toString()))
}


/**
 * Serves one page of class members filtered by role, sort order, search text, filter and
 * permission. Person and picture rows come from the page, and enrolment rows come from a second
 * query.
 */
public suspend fun ClazzEnrolmentDao . findByClazzUidAndRole_DoorHttp (
  serverConfig: DoorHttpServerConfig, request: DoorJsonRequest
): DoorJsonResponse {
  val __json = serverConfig.json
  val clazzUid = request.queryParam("clazzUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val roleId = request.queryParam("roleId")?.let{
    __json.decodeFromString<Int>(it)
  } ?: 0
  val sortOrder = request.queryParam("sortOrder")?.let{
    __json.decodeFromString<Int>(it)
  } ?: 0
  // Unlike the other parameters this has no default, so an absent value reaches the query as null.
  // Because the value is JSON, a search for ann must arrive quoted as "\"ann\"", and the literal
  // null also decodes to null.
  val searchText = request.queryParam("searchText")?.let{
    __json.decodeFromString<String?>(it)
  } 
  val filter = request.queryParam("filter")?.let{
    __json.decodeFromString<Int>(it)
  } ?: 0
  val accountPersonUid = request.queryParam("accountPersonUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val currentTime = request.queryParam("currentTime")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val permission = request.queryParam("permission")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  // The paging key is decoded as a nullable Int, which matches the Int.serializer().nullable
  // passed here and the `key ?: 0` used by the gradebook endpoint.
  val pagingLoadParams = request.requirePagingSourceLoadParams(__json, Int.serializer().nullable)
  val pagingSource = findByClazzUidAndRole(clazzUid = clazzUid, roleId = roleId, sortOrder =
      sortOrder, searchText = searchText, filter = filter, accountPersonUid = accountPersonUid,
      currentTime = currentTime, permission = permission)
  // Only the single page described by pagingLoadParams is loaded. Its endOfPaginationReached flag
  // is logged and later sent back in a header.
  val pageResult = pagingSource.loadPageDataForHttp(pagingLoadParams)
  val resultData = pageResult.data
  serverConfig.logger.log(DoorLogLevel.VERBOSE,
      "DoorPaging: loaded from: ${pagingLoadParams.key} endOfPaginationReached=${pageResult.endOfPaginationReached}")
  // This enrolment query gets only clazzUid, accountPersonUid, roleId and permission. It takes no
  // limit, offset, sort, search, filter or time, so its rows are not limited to the people on the
  // loaded page.
  val _mappedEntities = findEnrolmentsByClazzUidAndRole(clazzUid = clazzUid, accountPersonUid =
      accountPersonUid, roleId = roleId, permission = permission)
  val _entities = buildList{
// Page rows whose person or picture is null are skipped, so the counts of Person and PersonPicture
// entities can differ from the page size.
addAll(resultData.mapNotNull { 
  it.person?.let {
    DoorReplicationEntity(tableId = 9, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(Person.serializer(), it).jsonObject)
  }
})
addAll(resultData.mapNotNull { 
  it.personPicture?.let {
    DoorReplicationEntity(tableId = 50, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)
  }
})
addAll(_mappedEntities.map { 
  DoorReplicationEntity(tableId = 65, entityPk = 0L, entityJson = 
        __json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
})
}
  // door-paging-end-reached is sent as the text "true" or "false".
  val _nodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(responseBody = __json.encodeToString(
      DoorMessage.serializer(), DoorMessage(what = 2, fromNodeId = _nodeId,
      toNodeId = request.requireNodeId(), entities = _entities)),
      headers = listOf("door-node-id" to _nodeId.toString(), "door-paging-end-reached" to
      pageResult.endOfPaginationReached.toString()))
}


/**
 * Builds the gradebook page. Each extra query receives the same filters and the same limit and
 * offset, so the enrolments, statement statuses and actors match the people on this page.
 */
public suspend fun ClazzEnrolmentDao . findByClazzUidAndRoleForGradebook_DoorHttp (
  serverConfig: DoorHttpServerConfig, request: DoorJsonRequest
): DoorJsonResponse {
  val __json = serverConfig.json
  val clazzUid = request.queryParam("clazzUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val roleId = request.queryParam("roleId")?.let{
    __json.decodeFromString<Int>(it)
  } ?: 0
  val sortOrder = request.queryParam("sortOrder")?.let{
    __json.decodeFromString<Int>(it)
  } ?: 0
  val searchText = request.queryParam("searchText")?.let{
    __json.decodeFromString<String?>(it)
  } 
  val filter = request.queryParam("filter")?.let{
    __json.decodeFromString<Int>(it)
  } ?: 0
  val accountPersonUid = request.queryParam("accountPersonUid")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val currentTime = request.queryParam("currentTime")?.let{
    __json.decodeFromString<Long>(it)
  } ?: 0L
  val pagingLoadParams = request.requirePagingSourceLoadParams(__json, Int.serializer().nullable)
  val pagingSource = findByClazzUidAndRoleForGradebook(clazzUid = clazzUid, roleId = roleId,
      sortOrder = sortOrder, searchText = searchText, filter = filter, accountPersonUid =
      accountPersonUid, currentTime = currentTime)
  val pageResult = pagingSource.loadPageDataForHttp(pagingLoadParams)
  val resultData = pageResult.data
  serverConfig.logger.log(DoorLogLevel.VERBOSE,
      "DoorPaging: loaded from: ${pagingLoadParams.key} endOfPaginationReached=${pageResult.endOfPaginationReached}")
  // Permission is fixed to PERMISSION_LEARNINGRECORD_VIEW here rather than read from the request.
  // A null paging key is treated as 0 for both getLimit and getOffset.
  val _mappedEntities = findEnrolmentsByClazzUidAndRolePaged(clazzUid = clazzUid, roleId =
      roleId, sortOrder = sortOrder, searchText = searchText, filter = filter, accountPersonUid =
      accountPersonUid, currentTime = currentTime, permission = PERMISSION_LEARNINGRECORD_VIEW,
      _limit = getLimit(pagingLoadParams, pagingLoadParams.key ?: 0),
      _offset = getOffset(pagingLoadParams, pagingLoadParams.key ?: 0, Int.MAX_VALUE))
  // The status rows come from StatementDao, which is looked up from the database wrapper. They use
  // the same filters and paging window as the page query.
  val _mappedEntities2 = request.db.doorWrapper.getDaoByClass(StatementDao::class).findStatusForStudentsInClazzStatements(clazzUid = 
      clazzUid, roleId = roleId, sortOrder = sortOrder, searchText = searchText, filter = filter,
      accountPersonUid = accountPersonUid, currentTime = currentTime, studentsLimit = getLimit(pagingLoadParams,
      pagingLoadParams.key ?: 0), studentsOffset = getOffset(pagingLoadParams, pagingLoadParams.key ?:
      0, Int.MAX_VALUE), completionOrProgressTrueVal = true)
  // These actors are loaded with the same filters and limit/offset as the page, on top of any
  // actors already attached to the status rows.
  val _mappedEntities3 = findActorEntitiesForGradebook(clazzUid = clazzUid, roleId = roleId,
      sortOrder = sortOrder, searchText = searchText, filter = filter, accountPersonUid =
      accountPersonUid, currentTime = currentTime, _limit = getLimit(pagingLoadParams,
      pagingLoadParams.key ?: 0), _offset = getOffset(pagingLoadParams, pagingLoadParams.key ?: 0,
      Int.MAX_VALUE))
  // Entities are added in a fixed order: persons, pictures, enrolments, statements, group-member
  // joins, actors from the status rows, then the gradebook actors. Nothing removes duplicates, so
  // an actor found by both queries appears twice with table id 68.
  val _entities = buildList{
addAll(resultData.mapNotNull { 
  it.person?.let {
    DoorReplicationEntity(tableId = 9, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(Person.serializer(), it).jsonObject)
  }
})
addAll(resultData.mapNotNull { 
  it.personPicture?.let {
    DoorReplicationEntity(tableId = 50, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)
  }
})
addAll(_mappedEntities.map { 
  DoorReplicationEntity(tableId = 65, entityPk = 0L, entityJson = 
        __json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
})
// The three parts of each status row are checked separately. A row can give a statement without a
// join or an actor, and any null part is skipped.
addAll(_mappedEntities2.mapNotNull { 
  it.statementEntity?.let {
    DoorReplicationEntity(tableId = 60, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(StatementEntity.serializer(), it).jsonObject)
  }
})
addAll(_mappedEntities2.mapNotNull { 
  it.groupMemberActorJoin?.let {
    DoorReplicationEntity(tableId = 4232, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(GroupMemberActorJoin.serializer(), it).jsonObject)
  }
})
addAll(_mappedEntities2.mapNotNull { 
  it.actorEntity?.let {
    DoorReplicationEntity(tableId = 68, entityPk = 0L, entityJson = 
          __json.encodeToJsonElement(ActorEntity.serializer(), it).jsonObject)
  }
})
addAll(_mappedEntities3.map { 
  DoorReplicationEntity(tableId = 68, entityPk = 0L, entityJson = 
        __json.encodeToJsonElement(ActorEntity.serializer(), it).jsonObject)
})
}
  // Besides the node id, the reply carries the end-of-paging flag from the page load. The extra
  // queries don't affect this flag.
  val _nodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(responseBody = __json.encodeToString(
      DoorMessage.serializer(), DoorMessage(what = 2, fromNodeId = _nodeId,
      toNodeId = request.requireNodeId(), entities = _entities)),
      headers = listOf("door-node-id" to _nodeId.toString(), "door-paging-end-reached" to
      pageResult.endOfPaginationReached.toString()))
}
