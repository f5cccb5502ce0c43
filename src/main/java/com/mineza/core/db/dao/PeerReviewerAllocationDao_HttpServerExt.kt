/*
 * Answers an HTTP request by running the peer-reviewer allocation query, then returns the rows as
 * JSON. Query parameters are decoded with the server's Json instance, and each resulting
 * PeerReviewerAllocation becomes a replication entity. The entities go into a DoorMessage that is
 * serialized as the response body and sent with this node's id in a header.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.PeerReviewerAllocation
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonObject

suspend fun PeerReviewerAllocationDao.getAllPeerReviewerAllocationsByClazzUid_DoorHttp(
        serverConfig: DoorHttpServerConfig,
        request: DoorJsonRequest,
): DoorJsonResponse {
    val _json = serverConfig.json
    // A missing parameter falls back to 0L or false, and "clazzUid=42" decodes to 42. A parameter
    // that is present but is not valid JSON for its type makes decodeFromString throw instead.
    val _result = getAllPeerReviewerAllocationsByClazzUid(
        clazzUid = request.queryParam("clazzUid")?.let { _json.decodeFromString<Long>(it) } ?: 0L,
        includeInactive = request.queryParam("includeInactive")?.let { _json.decodeFromString<Boolean>(it) } ?: false,
    )
    val _entities = _result.map {
        // Every row gets pk 0L; the row's actual keys travel only inside entityJson.
        DoorReplicationEntity(
            tableId = 140,
            entityPk = 0L,
            entityJson = _json.encodeToJsonElement(
                PeerReviewerAllocation.serializer(),
                it
            ).jsonObject
        )
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    // The message is addressed from this database's node id to the node id taken from the request.
    val _entitiesMessage = DoorMessage(
        what = 2,
        fromNodeId = _thisNodeId,
        toNodeId = request.requireNodeId(),
        entities = _entities,
    )
    val _entitiesMessageJson = _json.encodeToString(DoorMessage.serializer(), _entitiesMessage)
    // The header carries the same node id as fromNodeId, so it can be read without parsing the
    // body.
    return DoorJsonResponse(
        responseBody = _entitiesMessageJson,
        headers = listOf("door-node-id" to _thisNodeId.toString())
    )
}
