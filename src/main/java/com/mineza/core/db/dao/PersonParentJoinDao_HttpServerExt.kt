/*
 * Serves two PersonParentJoinDao queries over HTTP. Each handler decodes its Long query parameter
 * with the server's JSON configuration and uses 0 when the parameter is absent. The results are
 * wrapped as DoorReplicationEntity items in a DoorMessage with what = 2, sent from this database's
 * node id to the node id the request carries. The message is returned as JSON, with a door-node-id
 * header holding this node's id.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonParentJoin
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

public suspend fun PersonParentJoinDao.findByUidWithMinorAsync_DoorHttp(serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest): DoorJsonResponse {
  val _result = findByUidWithMinorAsync(
    uid = request.queryParam("uid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
  )
  val _replicateEntityList = mutableListOf<DoorReplicationEntity>()
  // At most two entities are sent: the join row under 512 and the minor Person under 9. A null
  // result, or a null part of it, just leaves that entry out, so a uid with no match yields an
  // empty list.
  _result?.personParentJoin?.let { _replicateEntityList += DoorReplicationEntity(512, 0L,
      serverConfig.json.encodeToJsonElement(PersonParentJoin.serializer(), it).jsonObject) }
  _result?.minorPerson?.let { _replicateEntityList += DoorReplicationEntity(9, 0L,
      serverConfig.json.encodeToJsonElement(Person.serializer(), it).jsonObject) }
  val _thisNodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(
      serverConfig.json.encodeToString(DoorMessage.serializer(),
      DoorMessage(what = 2, fromNodeId = _thisNodeId, toNodeId =
      request.requireNodeId(), entities = _replicateEntityList)),
      headers = listOf("door-node-id" to _thisNodeId.toString()))
}

public suspend fun PersonParentJoinDao.isMinorApproved_DoorHttp(serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest): DoorJsonResponse {
  // Although named for isMinorApproved, this handler calls findByMinorPersonUid and sends every
  // PersonParentJoin row found for the minor, one entity each. No rows gives an empty entity list.
  val _result = findByMinorPersonUid(
    minorPersonUid = request.queryParam("minorPersonUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
  )
  val _replicateEntityList = _result.map {
      DoorReplicationEntity(512, 0L,
      serverConfig.json.encodeToJsonElement(PersonParentJoin.serializer(), it).jsonObject)
    }
  val _thisNodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(
      serverConfig.json.encodeToString(DoorMessage.serializer(),
      DoorMessage(what = 2, fromNodeId = _thisNodeId, toNodeId =
      request.requireNodeId(), entities = _replicateEntityList)),
      headers = listOf("door-node-id" to _thisNodeId.toString()))
}
