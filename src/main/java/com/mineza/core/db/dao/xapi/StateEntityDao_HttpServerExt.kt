/*
 * Serves three StateEntityDao queries over HTTP for the door server. Each handler reads its query
 * parameters as JSON-encoded values, runs the matching DAO query and wraps every returned row as a
 * DoorReplicationEntity tagged with its table id. The entities go into a DoorMessage sent from
 * this node to the requesting node, are serialized with serverConfig.json, and are returned with a
 * door-node-id header. getStateIds_DoorHttp also loads the actor row through ActorDao on the same
 * database, so its reply carries both the state rows and the actor.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.door.ext.doorWrapper
import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.xapi.ActorEntity
import com.mineza.lib.db.entities.xapi.StateEntity
import kotlinx.serialization.json.jsonObject

/**
 * Returns zero or one StateEntity matched by person, actor and hash. Each parameter is decoded as
 * JSON, so "42" becomes 42L and a missing parameter becomes 0. A value that is not valid JSON for
 * the type makes decodeFromString throw before any query runs.
 */
@Suppress("unused", "RedundantSuspendModifier", "UNCHECKED_CAST", "UNUSED_VARIABLE")
suspend fun StateEntityDao.findByActorAndHash_DoorHttp(
    serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
    val json = serverConfig.json
    val accountPersonUid: kotlin.Long = request.queryParam("accountPersonUid")
        ?.let { json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it) } ?: 0
    val actorUid: kotlin.Long = request.queryParam("actorUid")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val seHash: kotlin.Long = request.queryParam("seHash")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val includeDeleted: kotlin.Boolean = request.queryParam("includeDeleted")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Boolean>(), it)
    } ?: true
    // The result is nullable, so the reply holds either no entity or exactly one.
    val resultFindByActorAndHash = this.findByActorAndHash(accountPersonUid, actorUid, seHash, true)
    val replicationEntityList = mutableListOf<DoorReplicationEntity>()
    // A null result adds nothing, and the message is still sent with an empty entity list.
    resultFindByActorAndHash?.also {
        // 3289 is the replication table id of StateEntity
        replicationEntityList.add(DoorReplicationEntity(3289, 0L,
            json.encodeToJsonElement(StateEntity.serializer(), it).jsonObject))
    }
    // The same node id serves as the header value and as the message sender, so the two always
    // agree.
    val thisNodeId = request.db.doorWrapperNodeId
    val headers = mutableListOf<Pair<String, String>>()
    headers += "door-node-id" to thisNodeId.toString()
    // The sender is this node and the recipient is the node id taken from the request, so the
    // reply is addressed back to the caller.
    val outMessage = DoorMessage(
        2,
        thisNodeId,
        request.requireNodeId(),
        replicationEntityList
    )
    // The json instance that decoded the parameters also encodes the reply, so both sides follow
    // the same configuration.
    val responseString = json.encodeToString(DoorMessage.serializer(),
            outMessage)
    return com.mineza.door.http.DoorJsonResponse(responseBody = responseString,headers = headers)
}
/**
 * Returns every StateEntity for a person, actor and activity, optionally narrowed by registration
 * and by modification time.
 */
@Suppress("unused", "RedundantSuspendModifier", "UNCHECKED_CAST", "UNUSED_VARIABLE")
suspend fun StateEntityDao.findByAgentAndActivity_DoorHttp(
    serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
    val json = serverConfig.json
    val accountPersonUid: kotlin.Long = request.queryParam("accountPersonUid")
        ?.let { json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it) } ?: 0
    val actorUid: kotlin.Long = request.queryParam("actorUid")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val seActivityUid: kotlin.Long = request.queryParam("seActivityUid")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    // Unlike the other parameters, the two registration halves stay null when absent instead of
    // falling back to 0. A literal JSON null also decodes to null.
    val registrationUuidHi: kotlin.Long? = request.queryParam("registrationUuidHi")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long?>(), it)
    }
    val registrationUuidLo: kotlin.Long? = request.queryParam("registrationUuidLo")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long?>(), it)
    }
    // Defaults to 0 when missing, so an omitted modifiedSince passes 0 to the query.
    val modifiedSince: kotlin.Long = request.queryParam("modifiedSince")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val resultFindByAgentAndActivity = this.findByAgentAndActivity(accountPersonUid, actorUid,
            seActivityUid, registrationUuidHi, registrationUuidLo, modifiedSince)
    val replicationEntityList = mutableListOf<DoorReplicationEntity>()
    // Rows are wrapped in query order. An empty result gives a message with no entities.
    replicationEntityList.addAll(resultFindByAgentAndActivity.map {
        // 3289 is the replication table id of StateEntity
        DoorReplicationEntity(3289, 0L,
            json.encodeToJsonElement(StateEntity.serializer(), it).jsonObject)
    })
    val thisNodeId = request.db.doorWrapperNodeId
    val headers = mutableListOf<Pair<String, String>>()
    headers += "door-node-id" to thisNodeId.toString()
    val outMessage = DoorMessage(
        2,
        thisNodeId,
        request.requireNodeId(),
        replicationEntityList
    )
    val responseString = json.encodeToString(DoorMessage.serializer(),
            outMessage)
    return com.mineza.door.http.DoorJsonResponse(responseBody = responseString,headers = headers)
}
/**
 * Runs the same parameter parsing and state query as findByAgentAndActivity_DoorHttp, then adds
 * the matching ActorEntity to the same reply.
 */
@Suppress("unused", "RedundantSuspendModifier", "UNCHECKED_CAST", "UNUSED_VARIABLE")
suspend fun StateEntityDao.getStateIds_DoorHttp(
    serverConfig: com.mineza.door.http.DoorHttpServerConfig,
    request: com.mineza.door.http.DoorJsonRequest
): com.mineza.door.http.DoorJsonResponse {
    val json = serverConfig.json
    val accountPersonUid: kotlin.Long = request.queryParam("accountPersonUid")
        ?.let { json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it) } ?: 0
    val actorUid: kotlin.Long = request.queryParam("actorUid")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val seActivityUid: kotlin.Long = request.queryParam("seActivityUid")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val registrationUuidHi: kotlin.Long? = request.queryParam("registrationUuidHi")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long?>(), it)
    }
    val registrationUuidLo: kotlin.Long? = request.queryParam("registrationUuidLo")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long?>(), it)
    }
    val modifiedSince: kotlin.Long = request.queryParam("modifiedSince")?.let {
        json.decodeFromString(kotlinx.serialization.serializer<kotlin.Long>(), it)
    } ?: 0
    val resultFindByAgentAndActivity = this.findByAgentAndActivity(accountPersonUid, actorUid,
            seActivityUid, registrationUuidHi, registrationUuidLo, modifiedSince)
    // ActorDao is taken from the wrapper of the same request database, so both lookups read one
    // database.
    val actorDao = request.db.doorWrapper.getDaoByClass(ActorDao::class)
    // Uses the same actorUid and accountPersonUid as the state query, so the actor returned
    // belongs to those states.
    val resultFindByUidAndPersonUidAsync = actorDao.findByUidAndPersonUidAsync(actorUid,
            accountPersonUid)
    val replicationEntityList = mutableListOf<DoorReplicationEntity>()
    replicationEntityList.addAll(resultFindByAgentAndActivity.map {
        // 3289 is the replication table id of StateEntity
        DoorReplicationEntity(3289, 0L,
            json.encodeToJsonElement(StateEntity.serializer(), it).jsonObject)
    })
    // The actor is appended after all state entities. For example, three states and a found actor
    // give four entities with the actor last. A missing actor leaves only the three states.
    resultFindByUidAndPersonUidAsync?.also {
        // 68 is the replication table id of ActorEntity
        replicationEntityList.add(DoorReplicationEntity(68, 0L,
            json.encodeToJsonElement(ActorEntity.serializer(), it).jsonObject))
    }
    val thisNodeId = request.db.doorWrapperNodeId
    val headers = mutableListOf<Pair<String, String>>()
    headers += "door-node-id" to thisNodeId.toString()
    val outMessage = DoorMessage(
        2,
        thisNodeId,
        request.requireNodeId(),
        replicationEntityList
    )
    val responseString = json.encodeToString(DoorMessage.serializer(),
            outMessage)
    return com.mineza.door.http.DoorJsonResponse(responseBody = responseString,headers = headers)
}
