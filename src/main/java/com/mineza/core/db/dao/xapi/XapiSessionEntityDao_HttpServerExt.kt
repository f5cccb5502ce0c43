/*
 * Serves findMostRecentSessionByActorAndActivity over HTTP. It decodes the query parameters as
 * JSON Longs, runs the DAO query, and returns any session found as a replication entity inside a
 * DoorMessage addressed to the requesting node.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.xapi.XapiSessionEntity
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * Extension on the DAO, so the query runs on whichever XapiSessionEntityDao the caller holds.
 */
public suspend fun XapiSessionEntityDao.findMostRecentSessionByActorAndActivity_DoorHttp(
    serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
  // Each parameter is a JSON-encoded Long, so "42" decodes to 42. An absent parameter becomes 0L.
  // Text that is not a valid Long makes decodeFromString throw.
  val _result = findMostRecentSessionByActorAndActivity(
    accountPersonUid = request.queryParam("accountPersonUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    actorUid = request.queryParam("actorUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    xseRootActivityUid = request.queryParam("xseRootActivityUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    contentEntryVersionUid = request.queryParam("contentEntryVersionUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    clazzUid = request.queryParam("clazzUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
  )
  // A null result gives an empty entity list, so the response still carries a message, with no
  // entities.
  val _replicateEntityList = listOfNotNull(_result).map {
      DoorReplicationEntity(400, 0L,
      serverConfig.json.encodeToJsonElement(XapiSessionEntity.serializer(), it).jsonObject)
  }
  // The same node id is used as fromNodeId in the message and in the door-node-id header.
  val _thisNodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(
      serverConfig.json.encodeToString(DoorMessage.serializer(),
      DoorMessage(what = 2, fromNodeId = _thisNodeId, toNodeId =
      request.requireNodeId(), entities = _replicateEntityList)),
      headers = listOf("door-node-id" to _thisNodeId.toString()))
}
