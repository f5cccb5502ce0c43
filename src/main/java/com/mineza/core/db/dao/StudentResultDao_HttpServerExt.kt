/*
 * Serves findByClazzAndStudent over HTTP. The three uids are decoded from query parameters as JSON
 * Longs and the DAO is queried. Each non-null studentResult is wrapped as a replication entity in
 * a DoorMessage sent from this node to the requesting node, and the response carries that message
 * as JSON plus this node's id in the door-node-id header.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.StudentResult
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

public suspend fun StudentResultDao.findByClazzAndStudent_DoorHttp(serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest): DoorJsonResponse {
  // A missing parameter becomes 0L. A present one that is not valid JSON for a Long makes
  // decodeFromString throw.
  val _result = findByClazzAndStudent(
    clazzUid = request.queryParam("clazzUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    studentPersonUid = request.queryParam("studentPersonUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    accountPersonUid = request.queryParam("accountPersonUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
  )
  // Rows whose studentResult is null are dropped, so the entity list can be shorter than _result.
  val _replicateEntityList = _result.mapNotNull { it.studentResult }.map {
      DoorReplicationEntity(826, 0L,
      serverConfig.json.encodeToJsonElement(StudentResult.serializer(), it).jsonObject)
  }
  val _thisNodeId = request.db.doorWrapperNodeId
  return DoorJsonResponse(
      serverConfig.json.encodeToString(DoorMessage.serializer(),
      DoorMessage(what = 2, fromNodeId = _thisNodeId, toNodeId =
      request.requireNodeId(), entities = _replicateEntityList)),
      headers = listOf("door-node-id" to _thisNodeId.toString()))
}
