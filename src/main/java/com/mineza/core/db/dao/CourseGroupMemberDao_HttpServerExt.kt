/*
 * Serves three CourseGroupMemberDao queries over HTTP. Each handler decodes its arguments from
 * JSON-encoded query parameters, runs the DAO query, and packs the non-null entities found in the
 * result rows into one DoorMessage sent from this database's node to the requesting node. The two
 * course-group-set-and-class handlers also run separate person and enrolment lookups keyed by
 * class and group set, so Person, PersonPicture and ClazzEnrolment rows travel in the same
 * message. The reply is the JSON-encoded message plus a door-node-id header, and the handlers
 * share no state between calls.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.jsonObject

public suspend fun CourseGroupMemberDao.findByCourseGroupSetAndClazz_DoorHttp(serverConfig: DoorHttpServerConfig,
        request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json
    // Every parameter is parsed as JSON, so a value such as 1234 becomes 1234L. An absent
    // parameter falls back to 0 or 0L, while a present but malformed value makes decodeFromString
    // throw instead of defaulting.
    val cgsUid= request.queryParam("cgsUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val clazzUid= request.queryParam("clazzUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val time= request.queryParam("time")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val activeFilter= request.queryParam("activeFilter")?.let { json.decodeFromString<Int>(it) } ?: 0
    val accountPersonUid= request.queryParam("accountPersonUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    // All five arguments reach this main query, but time, activeFilter and accountPersonUid are
    // not passed to the person and enrolment lookups below.
    val _result = this.findByCourseGroupSetAndClazz(cgsUid,
            clazzUid,
            time,
            activeFilter,
            accountPersonUid
    )
    // These lookups take only the class and group set ids, with the class id first.
    val resultPersons = this.findByCourseGroupSetAndClazzAsFlowPersons(clazzUid,
            cgsUid
    )
    val resultEnrolments = this.findByCourseGroupSetAndClazzAsFlowEnrolments(clazzUid,
            cgsUid
    )
    // Entities are appended in a fixed order: group members, then persons, then pictures, then
    // enrolments. A row whose member, person or picture is null adds nothing for that field, so
    // two person rows where one lacks a picture yield two Person entities but only one
    // PersonPicture.
    val entitiesSent = mutableListOf<DoorReplicationEntity>()
    // map is used here only for its side effect of appending to entitiesSent, and the list it
    // returns is discarded.
    _result.map  {
        it.cgm?.also { entitiesSent.add(DoorReplicationEntity(tableId = 243, entityPk = 0L,
                entityJson = json.encodeToJsonElement(CourseGroupMember.serializer(), it).jsonObject)) }
    }
    resultPersons.map  {
        it.person?.also { entitiesSent.add(DoorReplicationEntity(tableId = 9, entityPk = 0L,
                entityJson = json.encodeToJsonElement(Person.serializer(), it).jsonObject)) }
    }
    resultPersons.map  {
        it.picture?.also { entitiesSent.add(DoorReplicationEntity(tableId = 50, entityPk = 0L,
                entityJson = json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)) }
    }
    // Enrolments are added without a null check, giving one entity per element of the enrolment
    // result.
    resultEnrolments.map  {
        entitiesSent.add(DoorReplicationEntity(tableId = 65, entityPk = 0L,
                entityJson = json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject))
    }
    // The sender id comes from the database this request is bound to, and the recipient id is the
    // node id the request carries, read through requireNodeId.
    val thisNodeId = request.db.doorWrapperNodeId
    val message = DoorMessage(what = 2,
            fromNodeId = thisNodeId,
            toNodeId = request.requireNodeId(),
            entities = entitiesSent)
    // The sender id is also sent in the door-node-id header, where it can be read without decoding
    // the body.
    val responseHeaders = listOf(Pair("door-node-id", thisNodeId.toString()))
    return DoorJsonResponse(serverConfig.json.encodeToString(DoorMessage.serializer(), message),
            headers = responseHeaders)
}


/**
 * Builds the same response as the handler above, except that its main query is the flow variant of
 * the DAO method.
 */
public suspend fun CourseGroupMemberDao.findByCourseGroupSetAndClazzAsFlow_DoorHttp(serverConfig:
        DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json
    val cgsUid= request.queryParam("cgsUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val clazzUid= request.queryParam("clazzUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val time= request.queryParam("time")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val activeFilter= request.queryParam("activeFilter")?.let { json.decodeFromString<Int>(it) } ?: 0
    val accountPersonUid= request.queryParam("accountPersonUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    // The call to first() suspends until the flow emits and then uses only that first snapshot, so
    // the reply is a single point-in-time result and not a stream.
    val _result = this.findByCourseGroupSetAndClazzAsFlow(cgsUid,
            clazzUid,
            time,
            activeFilter,
            accountPersonUid
    ).first()
    val resultPersons = this.findByCourseGroupSetAndClazzAsFlowPersons(clazzUid,
            cgsUid
    )
    val resultEnrolments = this.findByCourseGroupSetAndClazzAsFlowEnrolments(clazzUid,
            cgsUid
    )
    val entitiesSent = mutableListOf<DoorReplicationEntity>()
    _result.map  {
        it.cgm?.also { entitiesSent.add(DoorReplicationEntity(tableId = 243, entityPk = 0L,
                entityJson = json.encodeToJsonElement(CourseGroupMember.serializer(), it).jsonObject)) }
    }
    resultPersons.map  {
        it.person?.also { entitiesSent.add(DoorReplicationEntity(tableId = 9, entityPk = 0L,
                entityJson = json.encodeToJsonElement(Person.serializer(), it).jsonObject)) }
    }
    resultPersons.map  {
        it.picture?.also { entitiesSent.add(DoorReplicationEntity(tableId = 50, entityPk = 0L,
                entityJson = json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)) }
    }
    resultEnrolments.map  {
        entitiesSent.add(DoorReplicationEntity(tableId = 65, entityPk = 0L,
                entityJson = json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject))
    }
    val thisNodeId = request.db.doorWrapperNodeId
    val message = DoorMessage(what = 2,
            fromNodeId = thisNodeId,
            toNodeId = request.requireNodeId(),
            entities = entitiesSent)
    val responseHeaders = listOf(Pair("door-node-id", thisNodeId.toString()))
    return DoorJsonResponse(serverConfig.json.encodeToString(DoorMessage.serializer(), message),
            headers = responseHeaders)
}


/**
 * Looks up the members of one numbered group within a group set, scoped by class, assignment and
 * account person. It replies with only CourseGroupMember and Person entities and makes no extra
 * lookups.
 */
public suspend fun CourseGroupMemberDao.findByCourseGroupSetAndGroupNumAsync_DoorHttp(serverConfig:
        DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json
    val courseGroupSetUid= request.queryParam("courseGroupSetUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    // groupNum is the only Int parameter here, and a missing value sends 0 to the query.
    val groupNum= request.queryParam("groupNum")?.let { json.decodeFromString<Int>(it) } ?: 0
    val clazzUid= request.queryParam("clazzUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val assignmentUid= request.queryParam("assignmentUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val accountPersonUid= request.queryParam("accountPersonUid")?.let { json.decodeFromString<Long>(it) } ?: 0L
    val _result = this.findByCourseGroupSetAndGroupNumAsync(courseGroupSetUid,
            groupNum,
            clazzUid,
            assignmentUid,
            accountPersonUid
    )
    val entitiesSent = mutableListOf<DoorReplicationEntity>()
    // The rows are walked twice, first for members and then for persons, so every member entity
    // comes before every person entity in the message.
    _result.map  {
        it.courseGroupMember?.also { entitiesSent.add(DoorReplicationEntity(tableId = 243, entityPk = 0L,
                entityJson = json.encodeToJsonElement(CourseGroupMember.serializer(), it).jsonObject)) }
    }
    _result.map  {
        it.person?.also { entitiesSent.add(DoorReplicationEntity(tableId = 9, entityPk = 0L,
                entityJson = json.encodeToJsonElement(Person.serializer(), it).jsonObject)) }
    }
    val thisNodeId = request.db.doorWrapperNodeId
    val message = DoorMessage(what = 2,
            fromNodeId = thisNodeId,
            toNodeId = request.requireNodeId(),
            entities = entitiesSent)
    val responseHeaders = listOf(Pair("door-node-id", thisNodeId.toString()))
    // The body is encoded with the same Json instance that decoded the parameters.
    return DoorJsonResponse(serverConfig.json.encodeToString(DoorMessage.serializer(), message),
            headers = responseHeaders)
}
