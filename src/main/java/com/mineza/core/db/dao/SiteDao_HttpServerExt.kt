/*
 * Answers two SiteDao queries over HTTP as Door messages serialized with the server's Json. Each
 * function runs its query and wraps a found Site as one replication entity for table 189. It sends
 * that entity in a DoorMessage from this node's id to the node id the request must carry, and the
 * same node id goes out in a door-node-id header.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.Site

import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonObject

suspend fun SiteDao.getSiteAsync_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
	val json = serverConfig.json
	val _result = this.getSiteAsync()
	// With no Site the message carries an empty entity list.
	val _entityReps = mutableListOf<DoorReplicationEntity>().apply {
		if(_result != null) {
			// 189 is the table id of Site
			add(DoorReplicationEntity(189, 0, json.encodeToJsonElement(Site.serializer(), _result).jsonObject))
		}
	}
	val _thisNodeId = request.db.doorWrapperNodeId
	return DoorJsonResponse(
		json.encodeToString(
			DoorMessage.serializer(),
			DoorMessage(2, _thisNodeId, request.requireNodeId(), _entityReps)),
		headers = listOf("door-node-id" to _thisNodeId.toString())
	)
}

suspend fun SiteDao.getSiteAsFlow_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
	val json = serverConfig.json
	// Only the first emitted value is sent; later flow updates are not streamed.
	val _result = this.getSiteAsFlow().first()
	val _entityReps = mutableListOf<DoorReplicationEntity>().apply {
		if(_result != null) {
			add(DoorReplicationEntity(189, 0, json.encodeToJsonElement(Site.serializer(), _result).jsonObject))
		}
	}
	val _thisNodeId = request.db.doorWrapperNodeId
	return DoorJsonResponse(
		json.encodeToString(
			DoorMessage.serializer(),
			DoorMessage(2, _thisNodeId, request.requireNodeId(), _entityReps)),
		headers = listOf("door-node-id" to _thisNodeId.toString())
	)
}
