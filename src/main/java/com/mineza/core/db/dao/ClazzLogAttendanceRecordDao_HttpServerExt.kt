/*
 * Serves a query for class attendance over HTTP. It reads three numeric query parameters, runs
 * findByClazzAndTime on the server database, and turns each row's person, picture and attendance
 * record, plus the class's student enrolments, into replication entities. These are wrapped in one
 * DoorMessage sent back to the requesting node as the JSON body.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.dao.CoursePermissionDao_JdbcImpl.Companion.ROLE_STUDENT
import com.mineza.door.ext.doorWrapper
import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.message.DoorMessage
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.composites.PersonAndClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.ClazzLogAttendanceRecord
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Server-side HTTP handler for ClazzLogAttendanceRecordDao.findByClazzAndTime. Besides the query result itself, the
 * student enrolments of the class are sent along so the client has everything needed to show the attendance list.
 */
suspend fun ClazzLogAttendanceRecordDao.findByClazzAndTime_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val json: Json = serverConfig.json
    // Each parameter is JSON-decoded as a Long, and a missing one becomes 0. A present but
    // non-numeric value makes decodeFromString throw, so the request fails rather than falling
    // back to 0.
    val clazzUid: kotlin.Long = request.queryParam("clazzUid")?.let{
        json.decodeFromString(kotlin.Long.serializer(), it)
    } ?: 0
    val clazzLogUid: kotlin.Long = request.queryParam("clazzLogUid")?.let{
        json.decodeFromString(kotlin.Long.serializer(), it)
    } ?: 0
    val time: kotlin.Long = request.queryParam("time")?.let{
        json.decodeFromString(kotlin.Long.serializer(), it)
    } ?: 0

    val result: List<PersonAndClazzLogAttendanceRecord> = findByClazzAndTime(clazzUid, clazzLogUid, time)

    val enrolmentDao = request.db.doorWrapper.getDaoByClass(ClazzEnrolmentDao::class)
    // Enrolments are looked up by clazzUid alone, so clazzLogUid and time do not narrow them.
    val enrolments = enrolmentDao.findAllEnrolmentsByClazzUidAndRole(clazzUid, ROLE_STUDENT)


    // Entities are added in a fixed order: all persons, then pictures, then attendance records,
    // then enrolments. Null parts of a row are skipped, so a row holding only a person adds one
    // entity. Nothing is de-duplicated, so a person in two rows is added twice.
    val replicationEntities = buildList<DoorReplicationEntity> {
        result.forEach {
            it.person?.also { person -> add(DoorReplicationEntity(9,
                0, json.encodeToJsonElement(Person.serializer(), person).jsonObject))
            }
        }
        result.forEach {
            it.personPicture?.also { pp ->
                add(DoorReplicationEntity(50,
                    0, json.encodeToJsonElement(PersonPicture.serializer(), pp).jsonObject))
            }
        }
        result.forEach {
            it.attendanceRecord?.also { aRecord ->
                add(DoorReplicationEntity(15,
                    0, json.encodeToJsonElement(ClazzLogAttendanceRecord.serializer(), aRecord).jsonObject))
            }
        }
        enrolments.forEach {
            add(DoorReplicationEntity(65,
                0, json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject))
        }
    }

    val thisNodeId = request.db.doorWrapperNodeId

    // The message is addressed from this node to the node id the request requires.
    val responseMessage = DoorMessage(2, thisNodeId,
        request.requireNodeId(), replicationEntities)

    // This node's id is also put in the door-node-id header, beside the copy inside the message.
    return DoorJsonResponse(json.encodeToString(DoorMessage.serializer(), responseMessage),
        headers = listOf("door-node-id" to thisNodeId.toString()))
}
