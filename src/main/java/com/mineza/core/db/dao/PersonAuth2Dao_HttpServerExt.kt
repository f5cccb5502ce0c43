/*
 * Serves the findByPersonUidFlow query over HTTP: it reads the personUid query parameter, takes
 * only the first value the flow emits, and returns that value as a replication message from this
 * node to the requesting node.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.PersonAuth2
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

suspend fun PersonAuth2Dao.findByPersonUidFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val json = serverConfig.json
    // A missing personUid falls back to 0L, and a present value is parsed as JSON, so a
    // non-numeric value makes decoding throw.
    val _flowResult = findByPersonUidFlow(request.queryParam("personUid")?.let { requestParamVal -> json.decodeFromString(Long.serializer(), requestParamVal)} ?: 0L).first()
    // A null lookup result yields an empty entity list rather than a null entry.
    val replicationEntities = buildList<DoorReplicationEntity> {
        if(_flowResult != null) {
            add(
                DoorReplicationEntity(678,
                    0L,
                    json.encodeToJsonElement(
                        PersonAuth2.serializer(),
                        _flowResult
                    ).jsonObject)
            )
        }
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    // This node's id is sent both inside the message and in the door-node-id header.
    return DoorJsonResponse(json.encodeToString(
        DoorMessage.serializer(),
        DoorMessage(
            what = 2,
            fromNodeId = _thisNodeId,
            toNodeId = request.requireNodeId(),
            entities = replicationEntities
        )
    ), headers = listOf(
        "door-node-id" to _thisNodeId.toString(),
    ))
}
