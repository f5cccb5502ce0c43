/*
 * Serves PersonDao queries over HTTP for Door replication. Each handler decodes its query
 * parameters as JSON values with serverConfig.json, runs the matching DAO query against
 * request.db, and builds a DoorJsonResponse. Apart from countUsername, which returns the bare
 * encoded result, every handler wraps the returned rows as DoorReplicationEntity items in a
 * DoorMessage sent from this node to the requesting node. The paging handler also loads
 * permission-related rows for the account person and adds them to the same message. Every response
 * puts the local node id in the door-node-id header.
 */
package com.mineza.core.db.dao

import com.mineza.door.ext.doorWrapper
import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.ext.requirePagingSourceLoadParams
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.log.DoorLogLevel
import com.mineza.door.message.DoorMessage
import com.mineza.door.paging.loadPageDataForHttp
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CoursePermission
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonParentJoin
import com.mineza.lib.db.entities.PersonPicture
import com.mineza.lib.db.entities.SystemPermission
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/**
 * Returns the count as plain JSON, not a DoorMessage, so it sends no replication entities and
 * never calls requireNodeId. A missing username becomes an empty string. A present one must be a
 * JSON string literal, such as username="abc" with the quotes, because the raw value goes through
 * decodeFromString.
 */
suspend fun PersonDao.countUsername_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val _json = serverConfig.json
    val _arg_username: String = request.queryParam("username")?.let { _json.decodeFromString(it) } ?: ""
    // Read from the database wrapper and echoed in the door-node-id header, so the caller can tell
    // which node answered.
    val _thisNodeId = request.db.doorWrapperNodeId

    val _result = countUsername(_arg_username)

    return DoorJsonResponse(
        responseBody = _json.encodeToString(_result),
        headers = listOf("door-node-id" to _thisNodeId.toString())
    )
}


suspend fun PersonDao.findByUidWithPicture_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
val _json = serverConfig.json
// A missing accountPersonUid falls back to 0L, which is passed straight to the query. A value such
// as accountPersonUid=42 decodes to 42L.
val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let { _json.decodeFromString(it) } ?: 0L
val _thisNodeId = request.db.doorWrapperNodeId

val _result_findByUidWithPicture = findByUidWithPicture(_arg_accountPersonUid)

// Person and picture are added separately. A result with a person but no picture yields one
// entity. A null result yields an empty list, which is still sent inside a message.
val _replicationEntities = buildList<DoorReplicationEntity> {
_result_findByUidWithPicture?.person?.also {
add(
DoorReplicationEntity(
tableId = 9,
entityPk = 0,
entityJson = _json.encodeToJsonElement(Person.serializer(), it).jsonObject
)
)
}
_result_findByUidWithPicture?.picture?.also {
add(
DoorReplicationEntity(
tableId = 50,
entityPk = 0,
entityJson = _json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject
)
)
}
}
// The rows reach the caller only through the DoorMessage entities. toNodeId comes from
// request.requireNodeId(), so it names the node that made the request.
return DoorJsonResponse(
responseBody = _json.encodeToString(
DoorMessage(
what = 2,
fromNodeId = _thisNodeId,
toNodeId = request.requireNodeId(),
entities = _replicationEntities
)
),
headers = listOf("door-node-id" to _thisNodeId.toString())
)
}


suspend fun PersonDao.findByUidAsync_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val _json = serverConfig.json
    val _arg_uid: Long = request.queryParam("uid")?.let { _json.decodeFromString(it) } ?: 0L
    val _thisNodeId = request.db.doorWrapperNodeId

    val _result_findByUidAsync = findByUidAsync(_arg_uid)

    // A null lookup result gives an empty entity list, not an error response.
    val _replicationEntities = buildList<DoorReplicationEntity> {
        _result_findByUidAsync?.also {
            add(
                DoorReplicationEntity(
                    tableId = 9,
                    entityPk = 0,
                    entityJson = _json.encodeToJsonElement(Person.serializer(), it)
                        .jsonObject
                )
            )
        }
    }

    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage(
                what = 2,
                fromNodeId = _thisNodeId,
                toNodeId = request.requireNodeId(),
                entities = _replicationEntities
            )
        ),
        headers = listOf("door-node-id" to _thisNodeId.toString())
    )
}


suspend fun PersonDao.findPersonsWithPermissionAsPagingSource_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val _json = serverConfig.json
    val _arg_timestamp: Long = request.queryParam("timestamp")?.let { _json.decodeFromString(it) } ?: 0L
    val _arg_excludeClazz: Long = request.queryParam("excludeClazz")?.let { _json.decodeFromString(it) } ?: 0L
    // List and nullable parameters are JSON-encoded too. For example, excludeSelected=[1,2]
    // decodes to listOf(1L, 2L), and a missing value gives an empty list. A missing searchText
    // stays null.
    val _arg_excludeSelected: List<Long> = request.queryParam("excludeSelected")?.let { _json.decodeFromString(it) } ?: mutableListOf()
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let { _json.decodeFromString(it) } ?: 0L
    val _arg_sortOrder: Int = request.queryParam("sortOrder")?.let { _json.decodeFromString(it) } ?: 0
    val _arg_searchText: String? = request.queryParam("searchText")?.let { _json.decodeFromString(it) } ?: null
    // Page key and load size are read from the request, with the key decoded by a nullable Int
    // serializer.
    val _pagingLoadParams = request.requirePagingSourceLoadParams(_json, Int.serializer().nullable)
    val _thisNodeId = request.db.doorWrapperNodeId

    // Only the one requested page is loaded, not the whole query result. Its
    // endOfPaginationReached flag is logged below and returned in a header.
    val _result_findPersonsWithPermissionAsPagingSource = findPersonsWithPermissionAsPagingSource(_arg_timestamp,
        _arg_excludeClazz, _arg_excludeSelected, _arg_accountPersonUid, _arg_sortOrder, _arg_searchText
    ).loadPageDataForHttp(_pagingLoadParams)

    // Logged at VERBOSE with the requested key and whether this load reached the end.
    serverConfig.logger.log(DoorLogLevel.VERBOSE, "DoorPaging: loaded from: " +
            _pagingLoadParams.key + " " +
            "endOfPaginationReached=${_result_findPersonsWithPermissionAsPagingSource.endOfPaginationReached}")

    // These three lookups depend only on accountPersonUid, not on the page. Each page response for
    // the same account therefore repeats the same permission and enrolment rows next to that
    // page's person rows.
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class).findAllByPersonUid(_arg_accountPersonUid, true)
    val _result_findApplicableCoursePermissionEntitiesForAccountPerson = request.db.doorWrapper.getDaoByClass(CoursePermissionDao::class).findApplicableCoursePermissionEntitiesForAccountPerson(_arg_accountPersonUid)
    val _result_findClazzEnrolmentEntitiesForPersonViewPermissionCheck = request.db.doorWrapper.getDaoByClass(ClazzEnrolmentDao::class).findClazzEnrolmentEntitiesForPersonViewPermissionCheck(_arg_accountPersonUid, 0)

    val _replicationEntities = buildList<DoorReplicationEntity> {
        // Persons and pictures are collected in two separate passes over the page, so all Person
        // entities come before all PersonPicture entities. Rows whose person or picture is null
        // are dropped by mapNotNull.
        addAll(_result_findPersonsWithPermissionAsPagingSource.data.mapNotNull {
            it.person?.let { person ->
                DoorReplicationEntity(
                    tableId = 9,
                    entityPk = 0,
                    entityJson = _json.encodeToJsonElement(Person.serializer(), person)
                        .jsonObject
                )
            }
        })
        addAll(_result_findPersonsWithPermissionAsPagingSource.data.mapNotNull {
            it.picture?.let { picture ->
                DoorReplicationEntity(
                    tableId = 50,
                    entityPk = 0,
                    entityJson = _json.encodeToJsonElement(PersonPicture.serializer(), picture)
                        .jsonObject
                )
            }
        })
        // Permission and enrolment lists are mapped without null filtering, giving one entity for
        // each returned row.
        addAll(_result_findAllByPersonUid.map { systemPermission ->
            DoorReplicationEntity(
                tableId = 10011,
                entityPk = 0,
                entityJson = _json.encodeToJsonElement(SystemPermission.serializer(), systemPermission)
                    .jsonObject
            )
        })
        addAll(_result_findApplicableCoursePermissionEntitiesForAccountPerson.map { coursePermission ->
            DoorReplicationEntity(
                tableId = 10012,
                entityPk = 0,
                entityJson =
                _json.encodeToJsonElement(CoursePermission.serializer(), coursePermission)
                    .jsonObject)
        })
        addAll(_result_findClazzEnrolmentEntitiesForPersonViewPermissionCheck.map {
            clazzEnrolment -> DoorReplicationEntity(
                tableId = 65,
                entityPk = 0,
                entityJson =
                _json.encodeToJsonElement(ClazzEnrolment.serializer(), clazzEnrolment).jsonObject
            )
        })
    }

    // door-paging-end-reached carries the boolean as text, such as "true" when the page load
    // reports the end. The client can read it without parsing the body.
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage(
                what = 2,
                fromNodeId = _thisNodeId,
                toNodeId = request.requireNodeId(),
                entities = _replicationEntities
            )
        ),
        headers = listOf(
            "door-node-id" to _thisNodeId.toString(),
            "door-paging-end-reached" to
                _result_findPersonsWithPermissionAsPagingSource.endOfPaginationReached.toString()
        )
    )
}


suspend fun PersonDao.findByUidWithDisplayDetailsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val _json = serverConfig.json
    val _arg_personUid: Long = request.queryParam("personUid")?.let { _json.decodeFromString(it) } ?: 0L
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let { _json.decodeFromString(it) } ?: 0L
    val _thisNodeId = request.db.doorWrapperNodeId

    // first() takes only the flow's first emission, turning the observable query into a one-shot
    // HTTP answer. Later changes are not pushed to this caller.
    val _result_findByUidWithDisplayDetailsFlow = findByUidWithDisplayDetailsFlow(_arg_personUid,
        _arg_accountPersonUid).first()

    // Gives at most three entities: the person, the parent join and the picture, each added only
    // when it is non-null.
    val _replicationEntities = buildList<DoorReplicationEntity> {
_result_findByUidWithDisplayDetailsFlow?.person?.also {
add(
DoorReplicationEntity(
tableId = 9,
entityPk = 0,
entityJson = _json.encodeToJsonElement(Person.serializer(), it).jsonObject
)
)
}
_result_findByUidWithDisplayDetailsFlow?.parentJoin?.also {
add(
DoorReplicationEntity(
tableId = 512,
entityPk = 0,
entityJson = _json.encodeToJsonElement(PersonParentJoin.serializer(), it).jsonObject
)
)
}
_result_findByUidWithDisplayDetailsFlow?.personPicture?.also {
add(
DoorReplicationEntity(
tableId = 50,
entityPk = 0,
entityJson = _json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject
)
)
}
}
return DoorJsonResponse(
responseBody = _json.encodeToString(
DoorMessage(
what = 2,
fromNodeId = _thisNodeId,
toNodeId = request.requireNodeId(),
entities = _replicationEntities
)
),
headers = listOf("door-node-id" to _thisNodeId.toString())
)
}


suspend fun PersonDao.getNamesByUid_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val _json = serverConfig.json
    val _arg_uid: Long = request.queryParam("uid")?.let { _json.decodeFromString(it) } ?: 0L
    val _thisNodeId = request.db.doorWrapperNodeId

    // Served by findByUidAsync, so the reply holds the complete Person entity for uid, the same
    // shape as findByUidAsync_DoorHttp's reply.
    val _result_getNamesByUid = findByUidAsync(_arg_uid)

    val _replicationEntities = buildList<DoorReplicationEntity> {
        _result_getNamesByUid?.also {
            add(DoorReplicationEntity(
                tableId = 9,
                entityPk = 0,
                entityJson = _json.encodeToJsonElement(Person.serializer(), it).jsonObject))
        }
    }
    return DoorJsonResponse(
        responseBody = _json.encodeToString(
            DoorMessage(
                what = 2,
                fromNodeId = _thisNodeId,
                toNodeId = request.requireNodeId(),
                entities = _replicationEntities)),
        headers = listOf("door-node-id" to _thisNodeId.toString()))
}


suspend fun PersonDao.getNamesByUidAsync_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
val _json = serverConfig.json
val _arg_uid: Long = request.queryParam("uid")?.let { _json.decodeFromString(it) } ?: 0L
val _thisNodeId = request.db.doorWrapperNodeId

// Same lookup and reply shape as getNamesByUid_DoorHttp. A missing uid decodes to 0L, and a null
// result sends an empty entity list.
val _result_getNamesByUidAsync = findByUidAsync(_arg_uid)

val _replicationEntities = buildList<DoorReplicationEntity> {
_result_getNamesByUidAsync?.also {
add(
DoorReplicationEntity(
tableId = 9,
entityPk = 0,
entityJson = _json.encodeToJsonElement(Person.serializer(), it).jsonObject
)
)
}
}
return DoorJsonResponse(
responseBody = _json.encodeToString(
DoorMessage(
what = 2,
fromNodeId = _thisNodeId,
toNodeId = request.requireNodeId(),
entities = _replicationEntities
)
),
headers = listOf("door-node-id" to _thisNodeId.toString())
)
}
