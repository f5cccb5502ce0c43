/*
 * Serves the two paged MessageDao queries over HTTP. Each handler decodes its query parameters as
 * JSON values, builds the DAO's paging source, loads one page with the load params taken from the
 * request, and turns the page rows into replication entities. The entities go into a DoorMessage
 * sent from this node to the node that made the request. This node's id and the end-of-pagination
 * flag go back as response headers.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.ext.requirePagingSourceLoadParams
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.log.DoorLogLevel
import com.mineza.door.message.DoorMessage
import com.mineza.door.paging.loadPageDataForHttp
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.composites.MessageAndOtherPerson
import com.mineza.lib.db.entities.Message
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

suspend fun MessageDao.messagesFromOtherUserAsPagingSource_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    // Each parameter is read as a JSON value, so "42" decodes to 42L; if the parameter is missing,
    // the uid becomes 0L rather than failing.
    val accountPersonUid = request.queryParam("accountPersonUid")
        ?.let { _json.decodeFromString(serializer<Long>(), it) } 
        ?: 0L 
    val otherPersonUid = request.queryParam("otherPersonUid")
        ?.let { _json.decodeFromString(serializer<Long>(), it) } 
        ?: 0L 
    val _pagingSourceParam = request.requirePagingSourceLoadParams(_json, serializer<Int?>())
    val _pagingSource = messagesFromOtherUserAsPagingSource(accountPersonUid, otherPersonUid)
    val _pagingResult = _pagingSource.loadPageDataForHttp(_pagingSourceParam)
    serverConfig.logger.log(
        DoorLogLevel.VERBOSE, 
        "DoorPaging: loaded from: ${_pagingSourceParam.key} " +
                "endOfPaginationReached=${_pagingResult.endOfPaginationReached}")
    val _result = _pagingResult.data
    val _endOfPagination = _pagingResult.endOfPaginationReached

    // Every message on the page becomes one entity tagged 126 with 0L as its second argument, so a
    // page of 20 messages gives 20 entities.
    val _entities = buildList {
        addAll(_result.map { DoorReplicationEntity(126, 0L, _json.encodeToJsonElement(Message.serializer(), it).jsonObject) }) 
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val _headers = listOf(
        "door-node-id" to _thisNodeId.toString(),
        "door-paging-end-reached" to _endOfPagination.toString(),
    )

    // Both handlers pass 2 as the first argument, and the reply is addressed to the node id that
    // the request must carry.
    val _response = DoorMessage(2, _thisNodeId, request.requireNodeId(), _entities)
    return DoorJsonResponse(_json.encodeToString(DoorMessage.serializer(), _response),
        headers = _headers)
}


suspend fun MessageDao.conversationsForUserAsPagingSource_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val _json = serverConfig.json
    // The search text is decoded as a JSON string value; if it is absent, the query runs with an
    // empty string.
    val searchQuery = request.queryParam("searchQuery")
        ?.let { _json.decodeFromString(serializer<String>(), it) } 
        ?: ""
    val accountPersonUid = request.queryParam("accountPersonUid")
        ?.let { _json.decodeFromString(serializer<Long>(), it) } 
        ?: 0L 
    val _pagingSourceParam = request.requirePagingSourceLoadParams(_json, serializer<Int?>())
    val _pagingSource = conversationsForUserAsPagingSource(searchQuery, accountPersonUid)
    val _pagingResult = _pagingSource.loadPageDataForHttp(_pagingSourceParam)
    serverConfig.logger.log(
        DoorLogLevel.VERBOSE, 
        "DoorPaging: loaded from: ${_pagingSourceParam.key} " +
                "endOfPaginationReached=${_pagingResult.endOfPaginationReached}")
    val _result = _pagingResult.data
    val _endOfPagination = _pagingResult.endOfPaginationReached

    val _entities = buildList {
        // A conversation row gives one entity for each part that is not null, up to three. A row
        // with a message and a person but no picture adds two. Entities are grouped by type: all
        // messages first, then persons, then pictures, not row by row.
        addAll(_result.mapNotNull { it.message?.let { DoorReplicationEntity(126, 0L, _json.encodeToJsonElement(Message.serializer(), it).jsonObject) } }) 
        addAll(_result.mapNotNull { it.otherPerson?.let { DoorReplicationEntity(9, 0L, _json.encodeToJsonElement(Person.serializer(), it).jsonObject) } }) 
        addAll(_result.mapNotNull { it.personPicture?.let { DoorReplicationEntity(50, 0L, _json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject) } }) 
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    // The end flag travels as the header text "true" or "false" and is not in the body, so a
    // client must read the headers to know when to stop paging.
    val _headers = listOf(
        "door-node-id" to _thisNodeId.toString(),
        "door-paging-end-reached" to _endOfPagination.toString(),
    )

    val _response = DoorMessage(2, _thisNodeId, request.requireNodeId(), _entities)
    return DoorJsonResponse(_json.encodeToString(DoorMessage.serializer(), _response),
        headers = _headers)
}
