/*
 * Serves six StatementDao queries over HTTP, each as a suspend extension that turns a
 * DoorJsonRequest into a DoorJsonResponse. Each handler decodes its query parameters from JSON
 * text with the server config's Json instance and uses a default when a parameter is absent, then
 * runs one or more DAO queries. The rows, and the nested entities they carry, are flattened into
 * one list of DoorReplicationEntity objects, each tagged with a numeric code and holding a
 * JsonObject. That list goes into a DoorMessage sent from this database's node id to the
 * requesting node, and the message is encoded as the response body with a door-node-id header. The
 * paged handlers load a single page and also report, in a door-paging-end-reached header, whether
 * pagination ended.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.ext.requirePagingSourceLoadParams
import com.mineza.door.paging.loadPageDataForHttp

import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * Answers the class status query with a snapshot: the status rows and the actor rows are fetched
 * once each and sent as entities rather than as a live flow.
 */
suspend fun StatementDao.findStatusForStudentsInClazzAsFlow_DoorHttp(
    _serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    _request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
val _json = _serverConfig.json
// Each query parameter is parsed as JSON text, so clazzUid=42 decodes to 42L; a missing parameter
// gives 0L, and text that is not a valid Long makes decodeFromString throw, which ends the handler
// before any query runs.
val clazzUid: kotlin.Long = _request.queryParam("clazzUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
// The list arrives as a JSON array, e.g. [1,2] becomes listOf(1L, 2L); when the parameter is
// absent an empty list is passed to both queries below.
val studentPersonUids: kotlin.collections.List<kotlin.Long> = _request.queryParam("studentPersonUids")?.let { _json.decodeFromString(ListSerializer(kotlin.Long.serializer()), it) } ?: arrayListOf()
val accountPersonUid: kotlin.Long = _request.queryParam("accountPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
// completionOrProgressTrueVal is fixed to true here; callers cannot set it through the request.
val _result0 = this.findStatusForStudentsInClazzByUidList(clazzUid = clazzUid,
studentPersonUids = studentPersonUids,
completionOrProgressTrueVal = true)
// Runs as a second query with the same class and student filters, plus accountPersonUid, which the
// first query does not receive.
val actorEntitiesList0 = this.findActorEntitiesForStudentInClazzByUidList(clazzUid = clazzUid,
    studentPersonUids = studentPersonUids,
    accountPersonUid = accountPersonUid)
// Entities are added in a fixed order by kind: statements, group-member joins, actors from the
// status rows, then actors from the second query.
val _entities = buildList<com.mineza.door.replication.DoorReplicationEntity> { 
// mapNotNull drops rows whose joined entity is null, so a status row without a statement
// contributes nothing to this group.
addAll(_result0.mapNotNull { it.statementEntity?.let {
    com.mineza.door.replication.DoorReplicationEntity(60, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.StatementEntity.serializer(), it).jsonObject)}})
addAll(_result0.mapNotNull { it.groupMemberActorJoin?.let {
    com.mineza.door.replication.DoorReplicationEntity(4232, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.GroupMemberActorJoin.serializer(), it).jsonObject)}})
addAll(_result0.mapNotNull { it.actorEntity?.let {
    com.mineza.door.replication.DoorReplicationEntity(68, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.ActorEntity.serializer(), it).jsonObject)}})
// Uses the same tag 68 as the actors taken from the status rows; no deduplication is done, so an
// actor returned by both queries is added once per query.
addAll(actorEntitiesList0.map { com.mineza.door.replication.DoorReplicationEntity(68, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.ActorEntity.serializer(), it).jsonObject)})
}
// The local node id is used twice: as the door-node-id header value and as the sender of the
// message.
val _thisNodeId = _request.db.doorWrapperNodeId
val _headers = buildList<Pair<kotlin.String, kotlin.String>> { 
add(Pair("door-node-id", _thisNodeId.toString()))
}
// The receiving node id comes from the request itself, so the reply is addressed to whichever node
// made the call.
val _responseMsg = com.mineza.door.message.DoorMessage(what = 2, 
    fromNodeId = _thisNodeId, toNodeId = _request.requireNodeId(), entities = _entities)
// The whole message, including all entities, is encoded to one JSON string as the response body.
return com.mineza.door.http.DoorJsonResponse(responseBody =
    _json.encodeToString(com.mineza.door.message.DoorMessage.serializer(), _responseMsg), 
    headers = _headers)}
/**
 * Pages through people who have attempts for a content entry, and sends each person, their
 * optional picture and the matching statements.
 */
suspend fun StatementDao.findPersonsWithAttempts_DoorHttp(
    _serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    _request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
val _json = _serverConfig.json
val contentEntryUid: kotlin.Long = _request.queryParam("contentEntryUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val accountPersonUid: kotlin.Long = _request.queryParam("accountPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
// Unlike the other parameters, searchText has no default: both an absent parameter and the JSON
// text null give a null search string.
val searchText: kotlin.String? = _request.queryParam("searchText")?.let { _json.decodeFromString(kotlin.String.serializer().nullable, it) }
val sortOrder: kotlin.Int = _request.queryParam("sortOrder")?.let { _json.decodeFromString(kotlin.Int.serializer(), it) } ?: 0
// The paging key is decoded as a nullable Int, so a request may start from no key, which the page
// loader treats as the first page.
val _pagingSourceLoadParams: androidx.paging.PagingSource.LoadParams<kotlin.Int> = _request.requirePagingSourceLoadParams(_json, Int.serializer().nullable)
val _pagingSource = this.findPersonsWithAttempts(contentEntryUid = contentEntryUid,
accountPersonUid = accountPersonUid,
searchText = searchText,
sortOrder = sortOrder)
// Only one page is loaded per request; the client sends further requests with new load params for
// later pages.
val _loadResult = _pagingSource.loadPageDataForHttp(_pagingSourceLoadParams)
val _result0 = _loadResult.data
// The log line records the requested key and the end flag, e.g. "loaded from: 20
// endOfPaginationReached=false".
_serverConfig.logger.log(com.mineza.door.log.DoorLogLevel.VERBOSE, "DoorPaging: loaded from: ${_pagingSourceLoadParams.key} endOfPaginationReached=${_loadResult.endOfPaginationReached}")
val _endOfPage = _loadResult.endOfPaginationReached
// This statement query is not paged and takes no sortOrder, so it returns all matching statements
// regardless of which page of persons was loaded.
val _result1 = this.findPersonsWithAttemptsStatements(contentEntryUid = contentEntryUid,
accountPersonUid = accountPersonUid,
searchText = searchText)
val _entities = buildList<com.mineza.door.replication.DoorReplicationEntity> { 
// Each row's person is serialized directly, without a null check, while the picture below is
// optional and skipped when null.
addAll(_result0.map { com.mineza.door.replication.DoorReplicationEntity(9, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.Person.serializer(), it.person).jsonObject)})
addAll(_result0.mapNotNull { it.picture?.let {
    com.mineza.door.replication.DoorReplicationEntity(50, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.PersonPicture.serializer(), it).jsonObject)}})
addAll(_result1.map { com.mineza.door.replication.DoorReplicationEntity(60, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.StatementEntity.serializer(), it).jsonObject)})
}
val _thisNodeId = _request.db.doorWrapperNodeId
val _headers = buildList<Pair<kotlin.String, kotlin.String>> { 
add(Pair("door-node-id", _thisNodeId.toString()))
// The end flag is sent as text, so a final page gives the header value "true" and a client can
// stop requesting more pages.
add(Pair("door-paging-end-reached", _endOfPage.toString()))
}
val _responseMsg = com.mineza.door.message.DoorMessage(what = 2, 
    fromNodeId = _thisNodeId, toNodeId = _request.requireNodeId(), entities = _entities)
return com.mineza.door.http.DoorJsonResponse(responseBody =
    _json.encodeToString(com.mineza.door.message.DoorMessage.serializer(), _responseMsg), 
    headers = _headers)}
/**
 * Pages through sessions for one person and content entry; the statements sent as entities come
 * from a separate unpaged query run before the page load.
 */
suspend fun StatementDao.findSessionsByPersonAndContent_DoorHttp(
    _serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    _request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
val _json = _serverConfig.json
val contentEntryUid: kotlin.Long = _request.queryParam("contentEntryUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val personUid: kotlin.Long = _request.queryParam("personUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val accountPersonUid: kotlin.Long = _request.queryParam("accountPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val sortOrder: kotlin.Int = _request.queryParam("sortOrder")?.let { _json.decodeFromString(kotlin.Int.serializer(), it) } ?: 0
// The load params are decoded before any query runs, so a request without valid paging params
// fails before touching the DAO.
val _pagingSourceLoadParams: androidx.paging.PagingSource.LoadParams<kotlin.Int> = _request.requirePagingSourceLoadParams(_json, Int.serializer().nullable)
val _result0 = this.findSessionsByPersonAndContentStatements(contentEntryUid = contentEntryUid,
personUid = personUid,
accountPersonUid = accountPersonUid)
val _pagingSource = this.findSessionsByPersonAndContent(contentEntryUid = contentEntryUid,
personUid = personUid,
accountPersonUid = accountPersonUid,
sortOrder = sortOrder)
// The page result supplies the end-of-pagination flag for the header below.
val _loadResult = _pagingSource.loadPageDataForHttp(_pagingSourceLoadParams)
val _result1 = _loadResult.data
_serverConfig.logger.log(com.mineza.door.log.DoorLogLevel.VERBOSE, "DoorPaging: loaded from: ${_pagingSourceLoadParams.key} endOfPaginationReached=${_loadResult.endOfPaginationReached}")
val _endOfPage = _loadResult.endOfPaginationReached
val _entities = buildList<com.mineza.door.replication.DoorReplicationEntity> { 
addAll(_result0.map { com.mineza.door.replication.DoorReplicationEntity(60, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.StatementEntity.serializer(), it).jsonObject)})
}
val _thisNodeId = _request.db.doorWrapperNodeId
val _headers = buildList<Pair<kotlin.String, kotlin.String>> { 
add(Pair("door-node-id", _thisNodeId.toString()))
add(Pair("door-paging-end-reached", _endOfPage.toString()))
}
val _responseMsg = com.mineza.door.message.DoorMessage(what = 2, 
    fromNodeId = _thisNodeId, toNodeId = _request.requireNodeId(), entities = _entities)
return com.mineza.door.http.DoorJsonResponse(responseBody =
    _json.encodeToString(com.mineza.door.message.DoorMessage.serializer(), _responseMsg), 
    headers = _headers)}
/**
 * Pages through statements for one session, identified by the two halves registrationHi and
 * registrationLo, and sends each statement with its verb, activity and language map entries.
 */
suspend fun StatementDao.findStatementsBySession_DoorHttp(
    _serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    _request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
val _json = _serverConfig.json
val registrationHi: kotlin.Long = _request.queryParam("registrationHi")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val registrationLo: kotlin.Long = _request.queryParam("registrationLo")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val accountPersonUid: kotlin.Long = _request.queryParam("accountPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val selectedPersonUid: kotlin.Long = _request.queryParam("selectedPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val contentEntryUid: kotlin.Long = _request.queryParam("contentEntryUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
// Here searchText is non-nullable, so an absent parameter becomes the empty string rather than
// null.
val searchText: kotlin.String = _request.queryParam("searchText")?.let { _json.decodeFromString(kotlin.String.serializer(), it) } ?: ""
val sortOrder: kotlin.Int = _request.queryParam("sortOrder")?.let { _json.decodeFromString(kotlin.Int.serializer(), it) } ?: 0
// An absent list gives an empty list of deselected verbs.
val deSelectedVerbUids: kotlin.collections.List<kotlin.Long> = _request.queryParam("deSelectedVerbUids")?.let { _json.decodeFromString(ListSerializer(kotlin.Long.serializer()), it) } ?: arrayListOf()
val _pagingSourceLoadParams: androidx.paging.PagingSource.LoadParams<kotlin.Int> = _request.requirePagingSourceLoadParams(_json, Int.serializer().nullable)
val _pagingSource = this.findStatementsBySession(registrationHi = registrationHi,
registrationLo = registrationLo,
accountPersonUid = accountPersonUid,
selectedPersonUid = selectedPersonUid,
contentEntryUid = contentEntryUid,
searchText = searchText,
sortOrder = sortOrder,
deSelectedVerbUids = deSelectedVerbUids)
val _loadResult = _pagingSource.loadPageDataForHttp(_pagingSourceLoadParams)
val _result0 = _loadResult.data
_serverConfig.logger.log(com.mineza.door.log.DoorLogLevel.VERBOSE, "DoorPaging: loaded from: ${_pagingSourceLoadParams.key} endOfPaginationReached=${_loadResult.endOfPaginationReached}")
val _endOfPage = _loadResult.endOfPaginationReached
// Language map entries for the whole session are fetched by registration alone, without the
// person, content or verb filters used for the page.
val _result1 = this.findActivityEntryLangMapsForStatementsBySession(registrationHi = registrationHi,
registrationLo = registrationLo)
val _entities = buildList<com.mineza.door.replication.DoorReplicationEntity> { 
// statementEntity is serialized without a null check, while verb, verb display, activity and
// activity language entry are each skipped when null.
addAll(_result0.map { com.mineza.door.replication.DoorReplicationEntity(60, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.StatementEntity.serializer(), it.statementEntity).jsonObject)})
addAll(_result0.mapNotNull { it.verb?.let {
    com.mineza.door.replication.DoorReplicationEntity(62, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.VerbEntity.serializer(), it).jsonObject)}})
addAll(_result0.mapNotNull { it.verbDisplay?.let {
    com.mineza.door.replication.DoorReplicationEntity(620, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.VerbLangMapEntry.serializer(), it).jsonObject)}})
addAll(_result0.mapNotNull { it.activity?.let {
    com.mineza.door.replication.DoorReplicationEntity(64, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.ActivityEntity.serializer(), it).jsonObject)}})
addAll(_result0.mapNotNull { it.activityLangMapEntry?.let {
    com.mineza.door.replication.DoorReplicationEntity(6442, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.ActivityLangMapEntry.serializer(), it).jsonObject)}})
// Uses the same tag 6442 as the per-row activity entries; the two sources are simply concatenated,
// so one entry can appear twice.
addAll(_result1.map { com.mineza.door.replication.DoorReplicationEntity(6442, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.ActivityLangMapEntry.serializer(), it).jsonObject)})
}
val _thisNodeId = _request.db.doorWrapperNodeId
val _headers = buildList<Pair<kotlin.String, kotlin.String>> { 
add(Pair("door-node-id", _thisNodeId.toString()))
add(Pair("door-paging-end-reached", _endOfPage.toString()))
}
val _responseMsg = com.mineza.door.message.DoorMessage(what = 2, 
    fromNodeId = _thisNodeId, toNodeId = _request.requireNodeId(), entities = _entities)
return com.mineza.door.http.DoorJsonResponse(responseBody =
    _json.encodeToString(com.mineza.door.message.DoorMessage.serializer(), _responseMsg), 
    headers = _headers)}
/**
 * Returns the distinct verbs used in a session, each with its optional display name, from one
 * unpaged query.
 */
suspend fun StatementDao.getUniqueVerbsForSession_DoorHttp(
    _serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    _request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
val _json = _serverConfig.json
val registrationHi: kotlin.Long = _request.queryParam("registrationHi")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val registrationLo: kotlin.Long = _request.queryParam("registrationLo")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val selectedPersonUid: kotlin.Long = _request.queryParam("selectedPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val contentEntryUid: kotlin.Long = _request.queryParam("contentEntryUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
// The DAO returns a Flow, and first() suspends until its first emission and then stops collecting,
// so the response is a single snapshot.
val _result0 = this.getUniqueVerbsForSession(registrationHi = registrationHi,
registrationLo = registrationLo,selectedPersonUid = selectedPersonUid,
    contentEntryUid = contentEntryUid).first()
val _entities = buildList<com.mineza.door.replication.DoorReplicationEntity> { 
// verbEntity is serialized for every row, while verbName is optional and skipped when null.
addAll(_result0.map { com.mineza.door.replication.DoorReplicationEntity(62, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.VerbEntity.serializer(), it.verbEntity).jsonObject)})
addAll(_result0.mapNotNull { it.verbName?.let {
    com.mineza.door.replication.DoorReplicationEntity(620, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.VerbLangMapEntry.serializer(), it).jsonObject)}})
}
val _thisNodeId = _request.db.doorWrapperNodeId
val _headers = buildList<Pair<kotlin.String, kotlin.String>> { 
add(Pair("door-node-id", _thisNodeId.toString()))
}
val _responseMsg = com.mineza.door.message.DoorMessage(what = 2, 
    fromNodeId = _thisNodeId, toNodeId = _request.requireNodeId(), entities = _entities)
return com.mineza.door.http.DoorJsonResponse(responseBody =
    _json.encodeToString(com.mineza.door.message.DoorMessage.serializer(), _responseMsg), 
    headers = _headers)}
/**
 * Sends the statements that the DAO returns for a content entry and account person, and adds no
 * paging header.
 */
suspend fun StatementDao.scoreOrProgressDataExistsForContent_DoorHttp(
    _serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    _request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
val _json = _serverConfig.json
val contentEntryUid: kotlin.Long = _request.queryParam("contentEntryUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
val accountPersonUid: kotlin.Long = _request.queryParam("accountPersonUid")?.let { _json.decodeFromString(kotlin.Long.serializer(), it) } ?: 0L
// The DAO result is sent as entities rather than as a boolean answer.
val _result0 = this.scoreOrProgressDataExistsForContent(contentEntryUid = contentEntryUid,
accountPersonUid = accountPersonUid)
val _entities = buildList<com.mineza.door.replication.DoorReplicationEntity> { 
addAll(_result0.map { com.mineza.door.replication.DoorReplicationEntity(60, 0L, 
    _json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.StatementEntity.serializer(), it).jsonObject)})
}
val _thisNodeId = _request.db.doorWrapperNodeId
val _headers = buildList<Pair<kotlin.String, kotlin.String>> { 
add(Pair("door-node-id", _thisNodeId.toString()))
}
val _responseMsg = com.mineza.door.message.DoorMessage(what = 2, 
    fromNodeId = _thisNodeId, toNodeId = _request.requireNodeId(), entities = _entities)
return com.mineza.door.http.DoorJsonResponse(responseBody =
    _json.encodeToString(com.mineza.door.message.DoorMessage.serializer(), _responseMsg), 
    headers = _headers)}
