/*
 * Serves findAllByActivityUid over HTTP. The handler reads activityUid from the query string and
 * runs the DAO query. It wraps each row as a JSON DoorReplicationEntity and returns them in a
 * serialised DoorMessage. The response carries this node's id both in a header and in the message.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.replication.DoorReplicationEntity

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

suspend fun ActivityLangMapEntryDao.findAllByActivityUid_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // If the query parameter is absent, the value falls back to 0L. "?activityUid=42" decodes to
    // 42, while a non-numeric value makes decodeFromString throw.
    val _activityUid: Long = request.queryParam("activityUid")?.let {
    serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _result = this.findAllByActivityUid(_activityUid)
    val _replEntities = _result.map {
        DoorReplicationEntity(6442,
                0L,
                serverConfig.json.encodeToJsonElement(com.mineza.lib.db.entities.xapi.ActivityLangMapEntry.serializer(),
                        it).jsonObject)
    }
    // The node id comes from the request's database and is reused below for the header and the
    // message sender.
    val _thisNodeId = request.db.doorWrapperNodeId
    val _responseHeaders = listOf(Pair("door-node-id", _thisNodeId.toString()))
    // requireNodeId supplies the requesting node's id as the message's second node id.
    val _responseJson = serverConfig.json.encodeToString(com.mineza.door.message.DoorMessage.serializer(),
            com.mineza.door.message.DoorMessage(2,
                    _thisNodeId,
                    request.requireNodeId(), _replEntities))
    return DoorJsonResponse(_responseJson, headers = _responseHeaders)
}
