/*
 * Serves two assignment-mark queries to remote nodes over the door HTTP server. Each handler
 * decodes its Long query parameters, runs the DAO query once and turns the rows into replication
 * entities. It packs those entities into one DoorMessage sent from this node to the requesting
 * node and returns it as JSON, with this node's id in a header. The submitter handler also runs a
 * second query for the markers and adds their Person and PersonPicture rows.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.composites.CourseAssignmentMarkAndMarkerName
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.CourseAssignmentMark
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * getAllMarksForUserAsFlow implementation for the door http server.
 */
suspend fun CourseAssignmentMarkDao.getAllMarksForUserAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // ProcessResult pairs a replication table id with that table's entities, so that results for
    // several tables can be joined before they are flattened into one message.
    class ProcessResult(
        val tables: List<Pair<Int, List<DoorReplicationEntity>>>
    )

    val json = serverConfig.json
    val accountPersonUidParam = request.queryParam("accountPersonUid")
    val accountPersonUid = accountPersonUidParam?.let {
        // Parameters are decoded as JSON, so "42" becomes 42L; a missing parameter falls back to
        // 0L, and a non-numeric value makes decodeFromString throw.
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val assignmentUidParam = request.queryParam("assignmentUid")
    val assignmentUid = assignmentUidParam?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // first() takes only the flow's first emitted result and stops collecting, which turns a live
    // query into a one-shot response.
    val _result = getAllMarksForUserAsFlow(accountPersonUid, assignmentUid).first() 

    // 523 is the replication table id of CourseAssignmentMark
    val result = _result.mapNotNull {
        // mapNotNull drops any row whose courseAssignmentMark is null, so such rows add nothing to
        // the message.
        it.courseAssignmentMark
    }.let { ns ->
        ProcessResult(listOf(
            523 to ns.map {
                // Each mark is encoded to a JsonObject under its table id, and 0L is passed as the
                // second argument for every entity.
                DoorReplicationEntity(523, 0L, json.encodeToJsonElement(
                    CourseAssignmentMark.serializer(),
                    it
                ).jsonObject)
            }
        ))
    }
    val thisNodeId = request.db.doorWrapperNodeId
    // 2 is the replication message type
    val msg = DoorMessage(2, thisNodeId, request.requireNodeId(),
        result.tables.flatMap { it.second })
    val responseText = json.encodeToString(DoorMessage.serializer(), msg)

    return DoorJsonResponse(responseText, headers = listOf("door-node-id" to thisNodeId.toString()))
}
/**
 * getAllMarksForSubmitterAsFlow implementation for the door http server.
 */
suspend fun CourseAssignmentMarkDao.getAllMarksForSubmitterAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    class ProcessResult(
        val tables: List<Pair<Int, List<DoorReplicationEntity>>>
    )

    val json = serverConfig.json
    val submitterUidParam = request.queryParam("submitterUid")
    val submitterUid = submitterUidParam?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val assignmentUidParam = request.queryParam("assignmentUid")
    val assignmentUid = assignmentUidParam?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _result = getAllMarksForSubmitterAsFlow(submitterUid, assignmentUid).first() 
    // This query is used directly as a list, without first(), and it takes the same parameters as
    // the marks query.
    val _resultMarkerPersons = getAllMarksForSubmitterAsFlowMarkerPersons(submitterUid, assignmentUid)

    // Replication table ids: 523 CourseAssignmentMark, 9 Person, 50 PersonPicture
    val result = _result.mapNotNull {
        it.courseAssignmentMark
    }.let { ns ->
        ProcessResult(listOf(
            523 to ns.map {
                DoorReplicationEntity(523, 0L, json.encodeToJsonElement(
                    CourseAssignmentMark.serializer(),
                    it
                ).jsonObject)
            }
        ))
    }
    // Persons and pictures are taken from the same marker rows in separate passes, and nulls are
    // dropped in each pass. A marker with no picture therefore yields a Person entity but no
    // PersonPicture entity.
    val resultMarkerPersons = _resultMarkerPersons.mapNotNull {
        it.person
    }.let { ns ->
        ProcessResult(listOf(
            9 to ns.map {
                DoorReplicationEntity(9, 0L, json.encodeToJsonElement(
                    Person.serializer(),
                    it
                ).jsonObject)
            }
        ))
    }
    val resultMarkerPersonPictures = _resultMarkerPersons.mapNotNull {
        it.picture
    }.let { ns ->
        ProcessResult(listOf(
            50 to ns.map {
                DoorReplicationEntity(50, 0L, json.encodeToJsonElement(
                    PersonPicture.serializer(),
                    it
                ).jsonObject)
            }
        ))
    }
    // The order is marks, then persons, then pictures. For example, two marks and one marker with
    // a picture give four entities in that order.
    val allResultTables = result.tables + resultMarkerPersons.tables + resultMarkerPersonPictures.tables
    val thisNodeId = request.db.doorWrapperNodeId
    // 2 is the replication message type
    val msg = DoorMessage(2, thisNodeId, request.requireNodeId(),
        allResultTables.flatMap { it.second })
    val responseText = json.encodeToString(DoorMessage.serializer(), msg)

    return DoorJsonResponse(responseText, headers = listOf("door-node-id"  to thisNodeId.toString()))
}
