package com.mineza.door.http

import androidx.room.RoomDatabase
import com.mineza.core.db.MinezaDatabase
import com.mineza.door.log.DoorLogger
import kotlinx.serialization.json.Json

/**
 * What the server handlers share: the json both sides use and the logger.
 */
class DoorHttpServerConfig(
    val json: Json = MinezaDatabase.JSON,
    val logger: DoorLogger = DoorLogger(),
)

/**
 * One call to a server handler: the server's database, the query parameters (each JSON-encoded) and
 * the request headers.
 */
class DoorJsonRequest(
    val db: RoomDatabase,
    private val queryParams: Map<String, String>,
    private val headers: Map<String, String>,
) {
    /**
     * The raw value, still JSON-encoded; null when the parameter is absent.
     */
    fun queryParam(name: String): String? = queryParams[name]

    /**
     * The node that made the request, from its door-node-id header.
     */
    fun requireNodeId(): Long = headers["door-node-id"]?.toLongOrNull()
        ?: throw IllegalArgumentException("Request has no valid door-node-id header")
}

/**
 * The body is sent as application/json, and the headers are appended to the HTTP response in list
 * order.
 */
class DoorJsonResponse(
    val responseBody: String,
    val headers: List<Pair<String, String>>,
)
