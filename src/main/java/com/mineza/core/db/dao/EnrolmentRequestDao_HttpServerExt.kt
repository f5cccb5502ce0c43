/*
 * Turns HTTP requests into calls on EnrolmentRequestDao queries and sends the rows back as JSON.
 * Each handler follows the same steps: it decodes the query parameters as JSON, falling back to
 * zero, false or an empty string when one is absent, then runs the query. It wraps every returned
 * entity in a DoorReplicationEntity and packs them into a DoorMessage addressed from this
 * database's node to the requesting node. The paged handler also reports through a header whether
 * more pages remain.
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
import com.mineza.lib.db.entities.CoursePicture
import com.mineza.lib.db.entities.EnrolmentRequest
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture

import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.jsonObject

suspend fun EnrolmentRequestDao.hasPendingRequests_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val _json = serverConfig.json
    // A missing personUid or clazzUid becomes 0 rather than failing the request, so the query
    // still runs with that zero uid.
    val _result = findByClazzAndPerson(
        request.queryParam("personUid")?.let { _json.decodeFromString(Long.serializer(), it) } ?: 0,
        request.queryParam("clazzUid")?.let { _json.decodeFromString(Long.serializer(), it) } ?: 0,
        1
    )
    // Each row is encoded to a JSON object and tagged with a fixed numeric code, so the receiver
    // can tell which entity type each object holds.
    val _resultEntities: List<DoorReplicationEntity> = _result.map {
        DoorReplicationEntity(
            10070,
            0,
            _json.encodeToJsonElement(EnrolmentRequest.serializer(), it).jsonObject,
        )
    }

    val _dbNodeId = request.db.doorWrapperNodeId
    // The door-node-id header repeats the sending node's id, so the receiver can read it without
    // parsing the body.
    val _headers = listOf(Pair("door-node-id", _dbNodeId.toString()))
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(), DoorMessage(
                what = 2,
                fromNodeId = _dbNodeId,
                toNodeId = request.requireNodeId(),
                entities = _resultEntities,
            )
        ),
        headers = _headers,
    )
}


/**
 * Parameters are decoded as JSON values rather than taken as raw text, so a malformed number makes
 * decoding throw instead of falling back to the default.
 */
suspend fun EnrolmentRequestDao.findRequestsForUserAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val _json = serverConfig.json
    val _argAccountPersonUid: Long = request.queryParam("accountPersonUid")
        ?.let { _json.decodeFromString(Long.serializer(), it) } ?: 0L
    val _argStatusFilter: Int = request.queryParam("statusFilter")
        ?.let { _json.decodeFromString(Int.serializer(), it) } ?: 0
    // first() takes only the flow's current emission, so the client gets one snapshot and not a
    // live stream.
    val _result = findRequestsForUserAsFlow(
        accountPersonUid = _argAccountPersonUid,
        statusFilter = _argStatusFilter
    ).first()

    // Requests and course pictures are flattened into one list, requests first, and rows with a
    // null part are skipped; for example, 3 rows where 2 have pictures yield 5 entities.
    val _resultEntities: List<DoorReplicationEntity> = _result
        .mapNotNull { it.enrolmentRequest }
        .map {
            DoorReplicationEntity(
                10070,
                0,
                _json.encodeToJsonElement(EnrolmentRequest.serializer(), it).jsonObject,
            )
        } +
        _result.mapNotNull { it.coursePicture }.map {
            DoorReplicationEntity(
                125,
                0,
                _json.encodeToJsonElement(CoursePicture.serializer(), it).jsonObject,
            )
        }

    val _dbNodeId = request.db.doorWrapperNodeId
    val _headers = listOf(Pair("door-node-id", _dbNodeId.toString()))
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(), DoorMessage(
                what = 2,
                fromNodeId = _dbNodeId,
                toNodeId = request.requireNodeId(),
                entities = _resultEntities,
            )
        ),
        headers = _headers,
    )
}


suspend fun EnrolmentRequestDao.findPendingEnrolmentsForCourse_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val _json = serverConfig.json
    val _argClazzUid: Long = request.queryParam("clazzUid")
        ?.let { _json.decodeFromString(Long.serializer(), it) } ?: 0L
    val _argIncludeDeleted: Boolean = request.queryParam("includeDeleted")
        ?.let { _json.decodeFromString(Boolean.serializer(), it) } ?: false
    val _argStatusFilter: Int = request.queryParam("statusFilter")
        ?.let { _json.decodeFromString(Int.serializer(), it) } ?: 0
    val _argSearchText: String = request.queryParam("searchText")
        ?.let { _json.decodeFromString(String.serializer(), it) } ?: ""
    val _argSortOrder: Int = request.queryParam("sortOrder")
        ?.let { _json.decodeFromString(Int.serializer(), it) } ?: 0
    // Paging parameters are read from the request with a nullable Int key, so a null key asks for
    // the first page.
    val _pagingLoadParams = request.requirePagingSourceLoadParams(_json, Int.serializer().nullable)
    // loadPageDataForHttp loads a single page from the paging source, sized and positioned by the
    // parsed load parameters.
    val _result = findPendingEnrolmentsForCourse(
        clazzUid = _argClazzUid,
        includeDeleted = _argIncludeDeleted,
        statusFilter = _argStatusFilter,
        searchText = _argSearchText,
        sortOrder = _argSortOrder
    ).loadPageDataForHttp(_pagingLoadParams)

    serverConfig.logger.log(
        DoorLogLevel.VERBOSE,
        "DoorPaging: loaded from: ${_pagingLoadParams.key} endOfPaginationReached=${_result.endOfPaginationReached}"
    )

    // Both values are captured here, because the entity list is built from the page data and the
    // header needs the end-of-pagination flag.
    val _resultData = _result.data
    val _resultEndOfPaginationReached = _result.endOfPaginationReached
    // The list holds three parts in order: enrolment requests, then person pictures, then persons.
    // Each row adds up to three entities, and any null part is left out.
    val _resultEntities: List<DoorReplicationEntity> = _resultData
        .mapNotNull { it.enrolmentRequest }
        .map {
            DoorReplicationEntity(
                10070,
                0,
                _json.encodeToJsonElement(EnrolmentRequest.serializer(), it).jsonObject,
            )
        } +
        _resultData.mapNotNull { it.personPicture }.map {
            DoorReplicationEntity(
                50,
                0,
                _json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject,
            )
        } +
        _resultData.mapNotNull { it.person }.map {
            DoorReplicationEntity(
                9,
                0,
                _json.encodeToJsonElement(Person.serializer(), it).jsonObject,
            )
        }

    val _dbNodeId = request.db.doorWrapperNodeId
    // door-paging-end-reached carries "true" or "false", so the client can tell whether to ask for
    // another page.
    val _headers = listOf(
        Pair("door-node-id", _dbNodeId.toString()),
        Pair("door-paging-end-reached", _resultEndOfPaginationReached.toString())
    )
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage.serializer(), DoorMessage(
                what = 2,
                fromNodeId = _dbNodeId,
                toNodeId = request.requireNodeId(),
                entities = _resultEntities,
            )
        ),
        headers = _headers,
    )
}
