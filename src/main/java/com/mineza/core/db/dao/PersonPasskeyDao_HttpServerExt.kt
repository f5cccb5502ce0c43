/*
 * Serves active passkeys over HTTP: it reads a uid query parameter, takes the first emission of
 * the DAO's flow, wraps each row as a replication entity and returns them in a JSON-encoded
 * DoorMessage addressed to the requesting node.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.PersonPasskey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

suspend fun PersonPasskeyDao.getAllActivePasskeys_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    // A missing uid parameter falls back to 0L; a present one is decoded as JSON, so a non-numeric
    // value makes decoding throw.
    val _resultSetResultVal = getAllActivePasskeys(request.queryParam("uid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it)}  ?: 0L) .first()
        .map { jsonVal -> DoorReplicationEntity(892, 0L, serverConfig.json.encodeToJsonElement(PersonPasskey.serializer(), jsonVal).jsonObject) }
    val fromSpecificNodeId = request.db.doorWrapperNodeId
    val typedJson = DoorMessage(what = 2,
         fromNodeId = fromSpecificNodeId,
         toNodeId = request.requireNodeId(),
         entities = _resultSetResultVal)

    // The door-node-id header repeats the sender node id that is also carried inside the message
    // body.
    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(
            DoorMessage.serializer(), typedJson
        ), headers = listOf("door-node-id" to fromSpecificNodeId.toString())
    )
}
