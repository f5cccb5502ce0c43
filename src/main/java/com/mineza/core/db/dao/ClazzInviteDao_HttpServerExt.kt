/*
 * Serves ClazzInviteDao queries over HTTP. Each function reads its arguments from the request's
 * query parameters, calls the matching DAO method, and wraps any returned ClazzInvite or Clazz
 * rows as DoorReplicationEntity items. It returns them inside a DoorMessage serialized as the
 * response body. All functions decode parameters and encode the body with the one Json instance
 * from serverConfig, so both sides must agree on its format. Every response carries a door-node-id
 * header with this database's node id, and the paging endpoint adds a door-paging-end-reached
 * header.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.ext.requirePagingSourceLoadParams
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.log.DoorLogLevel
import com.mineza.door.message.DoorMessage
import com.mineza.door.paging.loadPageDataForHttp
import com.mineza.door.replication.DoorReplicationEntity
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

suspend fun ClazzInviteDao.findInviteAsync_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    val result = findInviteAsync(
    )
    // Each returned invite becomes one entity tagged 521 with 0L as its second argument. An empty
    // result gives a message with no entities rather than an error.
    val _generatedResultEntities = (result.map {
    DoorReplicationEntity(521, 0L, _json.encodeToJsonElement(com.mineza.lib.db.entities.ClazzInvite.serializer(), it).jsonObject) })
    // The request must supply a node id, because requireNodeId() provides the message's target
    // node.
    val _replResponse = DoorMessage(
        what = 2,
        fromNodeId = request.db.doorWrapperNodeId,
        toNodeId = request.requireNodeId(),
        entities = _generatedResultEntities)
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(),
            _replResponse),
        headers = listOf(Pair("door-node-id", request.db.doorWrapperNodeId.toString())))
}

suspend fun ClazzInviteDao.findClazzInviteEntityForInviteToken_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    // The parameter value is itself parsed as JSON, so a string must arrive quoted. A missing
    // parameter falls back to the empty string, and the query still runs with it.
    val inviteTokenUid = request.queryParam("inviteTokenUid")
        ?.let { _json.decodeFromString<String>(it) } ?: ""
    val result = findClazzInviteEntityForInviteToken(
    inviteTokenUid = inviteTokenUid,
    )
    val _generatedResultEntities = mutableListOf<DoorReplicationEntity>()
    // Only the invite part of the result is sent. A null result or a null invite leaves the entity
    // list empty.
    result?.clazzInvite?.also {
    _generatedResultEntities.add(DoorReplicationEntity(521, 0L, _json.encodeToJsonElement(com.mineza.lib.db.entities.ClazzInvite.serializer(), it).jsonObject))
    }
    val _replResponse = DoorMessage(
        what = 2,
        fromNodeId = request.db.doorWrapperNodeId,
        toNodeId = request.requireNodeId(),
        entities = _generatedResultEntities)
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(),
            _replResponse),
        headers = listOf(Pair("door-node-id", request.db.doorWrapperNodeId.toString())))
}

suspend fun ClazzInviteDao.findClazzInviteEntityForInviteTokenAsFlow_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    val inviteTokenUid = request.queryParam("inviteTokenUid")
        ?.let { _json.decodeFromString<String>(it) } ?: ""
    val flow = findClazzInviteEntityForInviteTokenAsFlow(
    inviteTokenUid = inviteTokenUid,
    )
    // first() takes only the flow's current value, turning the observable query into a single
    // reply. Later changes are not pushed through this call.
    val result: com.mineza.lib.db.composites.ClazzInviteAndClazz? = flow.first()
    val _generatedResultEntities = mutableListOf<DoorReplicationEntity>()
    // Both parts of the composite are sent as separate entities, invite first and then clazz with
    // tag 6. A client gets two, one, or no entities depending on which parts are non-null.
    result?.clazzInvite?.also {
    _generatedResultEntities.add(DoorReplicationEntity(521, 0L, _json.encodeToJsonElement(com.mineza.lib.db.entities.ClazzInvite.serializer(), it).jsonObject))
    }
    result?.clazz?.also {
    _generatedResultEntities.add(DoorReplicationEntity(6, 0L, _json.encodeToJsonElement(com.mineza.lib.db.entities.Clazz.serializer(), it).jsonObject))
    }
    val _replResponse = DoorMessage(
        what = 2,
        fromNodeId = request.db.doorWrapperNodeId,
        toNodeId = request.requireNodeId(),
        entities = _generatedResultEntities)
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(),
            _replResponse),
        headers = listOf(Pair("door-node-id", request.db.doorWrapperNodeId.toString())))
}

suspend fun ClazzInviteDao.updateInviteStatus_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    // Each missing parameter defaults to 0 or 0L. For example, an absent ciUid still calls the
    // update, with uid 0.
    val status = request.queryParam("status")
        ?.let { _json.decodeFromString<Int>(it) } ?: 0
    val ciUid = request.queryParam("ciUid")
        ?.let { _json.decodeFromString<Long>(it) } ?: 0L
    val updateTime = request.queryParam("updateTime")
        ?.let { _json.decodeFromString<Long>(it) } ?: 0L
    val result = updateInviteStatus(
    status = status,
    ciUid = ciUid,
    updateTime = updateTime,
    )
    // The update sends no rows back, so the message goes out with an empty entity list and only
    // confirms the call through the node headers.
    val _generatedResultEntities = listOf<DoorReplicationEntity>()
    val _replResponse = DoorMessage(
        what = 2,
        fromNodeId = request.db.doorWrapperNodeId,
        toNodeId = request.requireNodeId(),
        entities = _generatedResultEntities)
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(),
            _replResponse),
        headers = listOf(Pair("door-node-id", request.db.doorWrapperNodeId.toString())))
}

suspend fun ClazzInviteDao.findPendingInviteByPersonUid_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    val ciPersonUid = request.queryParam("ciPersonUid")
        ?.let { _json.decodeFromString<Long>(it) } ?: 0L
    val clazzUid = request.queryParam("clazzUid")
        ?.let { _json.decodeFromString<Long>(it) } ?: 0L
    val currentTime = request.queryParam("currentTime")
        ?.let { _json.decodeFromString<Long>(it) } ?: 0L
    // The paging key and load parameters are read from the request, with the key decoded as a
    // nullable Int using the same Json instance.
    val _params = request.requirePagingSourceLoadParams(_json, Int.serializer().nullable)
    val _pagingSource = findPendingInviteByPersonUid(
    ciPersonUid = ciPersonUid,
    clazzUid = clazzUid,
    currentTime = currentTime,
    )
    // loadPageDataForHttp loads a single page from the source. Its endOfPaginationReached flag is
    // logged and then passed to the client in a header so it can tell whether more pages remain.
    val _result = _pagingSource.loadPageDataForHttp(_params)
    serverConfig.logger.log(DoorLogLevel.VERBOSE,
            "DoorPaging: loaded from: ${_params.key} endOfPaginationReached=${_result.endOfPaginationReached}")
    val _endOfPagingReached = _result.endOfPaginationReached
    // Each row maps to a one-element list that flatten() joins, giving one entity per invite in
    // page order. For example, a page of 3 invites yields 3 entities.
    val _generatedResultEntities = _result.data.map{
        listOf(
        DoorReplicationEntity(521, 0L, _json.encodeToJsonElement(com.mineza.lib.db.entities.ClazzInvite.serializer(), it).jsonObject))}.flatten()
    val _replResponse = DoorMessage(
        what = 2,
        fromNodeId = request.db.doorWrapperNodeId,
        toNodeId = request.requireNodeId(),
        entities = _generatedResultEntities)
    // The paging header holds the Boolean's text, true or false, alongside the usual node id
    // header.
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(),
            _replResponse),
        headers = listOf(Pair("door-node-id", request.db.doorWrapperNodeId.toString()),
        Pair("door-paging-end-reached", _endOfPagingReached.toString())))
}

suspend fun ClazzInviteDao.updateClazzInviteToRevokeInvite_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    // Defaults to the empty string when the parameter is absent, and the revoke call still runs
    // with it.
    val inviteContact = request.queryParam("inviteContact")
        ?.let { _json.decodeFromString<String>(it) } ?: ""
    val result = updateClazzInviteToRevokeInvite(
    inviteContact = inviteContact,
    )
    val _generatedResultEntities = listOf<DoorReplicationEntity>()
    val _replResponse = DoorMessage(
        what = 2,
        fromNodeId = request.db.doorWrapperNodeId,
        toNodeId = request.requireNodeId(),
        entities = _generatedResultEntities)
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(),
            _replResponse),
        headers = listOf(Pair("door-node-id", request.db.doorWrapperNodeId.toString())))
}
