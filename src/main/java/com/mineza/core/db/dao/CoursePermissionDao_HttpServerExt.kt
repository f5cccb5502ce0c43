/*
 * Serves HTTP requests for CoursePermissionDao queries by sending back the database rows behind
 * each query instead of a computed answer. Each function reads its query parameters as JSON text,
 * runs one or more DAO queries, and turns the results into one flat list of DoorReplicationEntity,
 * one kind of entity at a time. Extra queries on SystemPermissionDao, ClazzAssignmentDao and
 * ClazzEnrolmentDao go through request.db.doorWrapper, so they read the same database the request
 * targets. The list is packed into a DoorMessage that also carries this node's id and the
 * requesting node's id. Every response has a door-node-id header, and the paging endpoint adds a
 * header saying whether the last page was reached.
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
import com.mineza.lib.db.entities.ClazzAssignment
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CourseGroupMember
import com.mineza.lib.db.entities.CoursePermission
import com.mineza.lib.db.entities.PeerReviewerAllocation
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import com.mineza.lib.db.entities.SystemPermission
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * Returns one page of a course's permission list. It is the only function here that needs paging
 * load params in the request and sets the door-paging-end-reached header, which tells the client
 * whether another page is left to load.
 */
public suspend fun CoursePermissionDao.findByClazzUidAsPagingSource_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    // One Json instance from the server config both decodes the parameters and encodes the
    // response, so the two use the same settings.
    val json = serverConfig.json
    // A missing clazzUid becomes 0L. A present value that is not a valid JSON Long, such as abc,
    // makes decodeFromString throw, so the request fails before any query runs. For example,
    // clazzUid=42 decodes to 42L.
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // The parameter is validated, but the paging source is always created with includeDeleted = true
    request.queryParam("includeDeleted")?.let {
        // The decoded value is thrown away, but a malformed value such as includeDeleted=maybe
        // still throws here and fails the whole request.
        json.decodeFromString(Boolean.serializer(), it)
    }
    // The load params, including the key logged below, are decoded with a nullable Int serializer,
    // so the page key can be an Int or null.
    val _pagingLoadParams = request.requirePagingSourceLoadParams(json, Int.serializer().nullable)
    // A new paging source is built for this request and loaded once with the client's params. Only
    // the page's data and its end flag are used after this.
    val _result_findByClazzUidAsPagingSource_pagingSource = findByClazzUidAsPagingSource(_arg_clazzUid, true)
        .loadPageDataForHttp(_pagingLoadParams)
    val _result_findByClazzUidAsPagingSource = _result_findByClazzUidAsPagingSource_pagingSource.data
    // Logs the requested key and whether the end was reached at VERBOSE level, so each request can
    // be matched to the page it loaded.
    serverConfig.logger.log(
        DoorLogLevel.VERBOSE,
        "DoorPaging: loaded from: ${_pagingLoadParams.key} " +
            "endOfPaginationReached=${_result_findByClazzUidAsPagingSource_pagingSource.endOfPaginationReached}"
    )
    val _endOfPaginationReached = _result_findByClazzUidAsPagingSource_pagingSource.endOfPaginationReached
    // Each row may hold a permission, a person and a picture, and any of them can be null. The
    // list is built in three passes, so all CoursePermission entities come first, then all Person
    // entities, then all PersonPicture entities, not mixed row by row. For a page of 3 rows where
    // one row has no picture, the list holds 3 + 3 + 2 = 8 entities.
    val replicationEntities = buildList {
        addAll(_result_findByClazzUidAsPagingSource.mapNotNull { detail ->
            detail.coursePermission?.let {
                // Each entity gets a fixed integer for its type and 0L as its second argument.
                // CoursePermission uses the same integer everywhere in this file, and every other
                // entity type likewise keeps one integer throughout.
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findByClazzUidAsPagingSource.mapNotNull { detail ->
            detail.person?.let {
                DoorReplicationEntity(9, 0L,
                    json.encodeToJsonElement(Person.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findByClazzUidAsPagingSource.mapNotNull { detail ->
            detail.personPicture?.let {
                DoorReplicationEntity(50, 0L,
                    json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)
            }
        })
    }
    // This server's node id goes both into the header and into the message body.
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
        // Sent as the text true or false, taken from the loaded page.
        add("door-paging-end-reached" to _endOfPaginationReached.toString())
    }
    // The message holds this node's id, the requesting node's id read from the request, and the
    // entity list, all encoded as one JSON string.
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Looks up at most one CoursePermission by its uid within a course. A missing parameter becomes
 * 0L, so a request with no uid searches for uid 0.
 */
public suspend fun CoursePermissionDao.findByUidAndClazzUid_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_uid: Long = request.queryParam("uid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _result_findByUidAndClazzUid = findByUidAndClazzUid(_arg_uid, _arg_clazzUid)
    val replicationEntities = buildList {
        // A null result leaves the entity list empty instead of failing, so the client still gets
        // a valid message with no entities when nothing matches.
        if (_result_findByUidAndClazzUid != null) {
            add(DoorReplicationEntity(10012, 0L,
                json.encodeToJsonElement(CoursePermission.serializer(), _result_findByUidAndClazzUid).jsonObject))
        }
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Works like findByUidAndClazzUid_DoorHttp but uses the Flow query, and it sends a single snapshot
 * of that query, not a stream.
 */
public suspend fun CoursePermissionDao.findByUidAndClazzUidAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_uid: Long = request.queryParam("uid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // first() suspends until the flow emits once and then stops collecting. If the flow ends
    // without emitting anything, first() throws NoSuchElementException.
    val _result_findByUidAndClazzUidAsFlow = findByUidAndClazzUidAsFlow(_arg_uid, _arg_clazzUid).first()
    val replicationEntities = buildList {
        if (_result_findByUidAndClazzUidAsFlow != null) {
            add(DoorReplicationEntity(10012, 0L,
                json.encodeToJsonElement(CoursePermission.serializer(), _result_findByUidAndClazzUidAsFlow).jsonObject))
        }
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Answers whether a person may edit an enrolment by sending the rows the answer depends on, not a
 * yes or no: the permission and enrolment rows linked to that enrolment uid, plus all of the
 * person's system permissions.
 */
public suspend fun CoursePermissionDao.userHasEnrolmentEditPermission_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzEnrolmentUid: Long = request.queryParam("clazzEnrolmentUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Each row can hold a CoursePermission and a ClazzEnrolment, and either can be null. Null
    // members are skipped when the list is built below.
    val _result_personHasPermissionWithClazzByEnrolmentUidEntities2 =
        personHasPermissionWithClazzByEnrolmentUidEntities2(_arg_accountPersonUid, _arg_clazzEnrolmentUid)
    // SystemPermissionDao is fetched from the wrapped database of this request. The value true is
    // passed through unchanged as its second argument.
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(_arg_accountPersonUid, true)
    val replicationEntities = buildList {
        addAll(_result_personHasPermissionWithClazzByEnrolmentUidEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_personHasPermissionWithClazzByEnrolmentUidEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        // System permission rows are never null, so map is used instead of mapNotNull and each row
        // becomes exactly one entity.
        addAll(_result_findAllByPersonUid.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Sends the person's course permission and enrolment rows for the course, plus the person's system
 * permissions. The requested permission is never checked here.
 */
public suspend fun CoursePermissionDao.personHasPermissionWithClazzAsFlow2_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Validated only: the replicated entities do not depend on the permission requested
    request.queryParam("permission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    // The Pair, Triple and Async functions below run this same query with the same two arguments
    // and build the same lists. So for the same person and course, all of them return the same
    // entities.
    val _result_personHasPermissionWithClazzEntities2 =
        personHasPermissionWithClazzEntities2(_arg_accountPersonUid, _arg_clazzUid)
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(_arg_accountPersonUid, true)
    val replicationEntities = buildList {
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        // Entities are grouped by type: all course permissions, then all enrolments, then all
        // system permissions. For example, 2 rows where one has no enrolment, plus 3 system
        // permissions, give 2 + 1 + 3 = 6 entities.
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findAllByPersonUid.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Handles the two-permission Flow query. It builds its response exactly as
 * personHasPermissionWithClazzAsFlow2_DoorHttp does, and differs only in which extra parameters it
 * checks.
 */
public suspend fun CoursePermissionDao.personHasPermissionWithClazzPairAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Validated only: the replicated entities do not depend on the permissions requested
    request.queryParam("firstPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    // Each present parameter is decoded on its own, so a malformed secondPermission fails the
    // request even when firstPermission is valid.
    request.queryParam("secondPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    val _result_personHasPermissionWithClazzEntities2 =
        personHasPermissionWithClazzEntities2(_arg_accountPersonUid, _arg_clazzUid)
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(_arg_accountPersonUid, true)
    val replicationEntities = buildList {
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findAllByPersonUid.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Suspend-function version of the pair query. Nothing in this body depends on whether the DAO
 * method returns a Flow, so it sends the same message as the Flow version for the same inputs.
 */
public suspend fun CoursePermissionDao.personHasPermissionWithClazzPairAsync_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Validated only: the replicated entities do not depend on the permissions requested
    request.queryParam("firstPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    request.queryParam("secondPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    val _result_personHasPermissionWithClazzEntities2 =
        personHasPermissionWithClazzEntities2(_arg_accountPersonUid, _arg_clazzUid)
    // The person's system permissions are added to every permission response, whatever permissions
    // were asked for.
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(_arg_accountPersonUid, true)
    val replicationEntities = buildList {
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findAllByPersonUid.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Three-permission version: it decodes and discards three permission parameters and otherwise
 * answers exactly like the single and pair versions.
 */
public suspend fun CoursePermissionDao.personHasPermissionWithClazzTripleAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Validated only: the replicated entities do not depend on the permissions requested
    request.queryParam("firstPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    request.queryParam("secondPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    request.queryParam("thirdPermission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    val _result_personHasPermissionWithClazzEntities2 =
        personHasPermissionWithClazzEntities2(_arg_accountPersonUid, _arg_clazzUid)
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(_arg_accountPersonUid, true)
    val replicationEntities = buildList {
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findAllByPersonUid.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Suspend-function version of personHasPermissionWithClazzAsFlow2_DoorHttp. It takes the same
 * parameters and returns the same response.
 */
public suspend fun CoursePermissionDao.personHasPermissionWithClazzAsync2_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Validated only: the replicated entities do not depend on the permission requested
    request.queryParam("permission")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    val _result_personHasPermissionWithClazzEntities2 =
        personHasPermissionWithClazzEntities2(_arg_accountPersonUid, _arg_clazzUid)
    val _result_findAllByPersonUid = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(_arg_accountPersonUid, true)
    val replicationEntities = buildList {
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findAllByPersonUid.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
    }
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}

/**
 * Collects everything tied to one account person, assignment and course into a single message: the
 * assignment, the person's enrolments, their course and system permissions, their course group
 * memberships and their peer reviewer allocations. It is the only function here that calls three
 * other DAOs.
 */
public suspend fun CoursePermissionDao.userPermissionsForAssignmentSubmitterUid_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest,
): DoorJsonResponse {
    val json = serverConfig.json
    val _arg_accountPersonUid: Long = request.queryParam("accountPersonUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_assignmentUid: Long = request.queryParam("assignmentUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val _arg_clazzUid: Long = request.queryParam("clazzUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Validated only: the replicated entities do not depend on the submitter
    request.queryParam("submitterUid")?.let {
        json.decodeFromString(Long.serializer(), it)
    }
    // This lookup takes the assignment uid and then the course uid. With clazzUid missing, the
    // assignment is searched for under course 0L.
    val _result_findByUidAndClazzUidAsync = request.db.doorWrapper.getDaoByClass(ClazzAssignmentDao::class)
        .findByUidAndClazzUidAsync(_arg_assignmentUid, _arg_clazzUid)
    val _result_findByAccountPersonUidAndClazzUid = request.db.doorWrapper.getDaoByClass(ClazzEnrolmentDao::class)
        .findByAccountPersonUidAndClazzUid(_arg_accountPersonUid, _arg_clazzUid)
    val _result_personHasPermissionWithClazzEntities2 =
        personHasPermissionWithClazzEntities2(_arg_accountPersonUid, _arg_clazzUid)
    // Uses findAllByPersonUidEntities with only the person uid, while the other functions call
    // findAllByPersonUid(uid, true).
    val _result_findAllByPersonUidEntities = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUidEntities(_arg_accountPersonUid)
    // Here the assignment uid comes first and the person uid second, the reverse of the method
    // name's order. Swapping them would still compile but would query the wrong rows.
    val _result_findCourseGroupMembersByPersonUidAndAssignmentUid =
        request.db.doorWrapper.getDaoByClass(ClazzAssignmentDao::class)
            .findCourseGroupMembersByPersonUidAndAssignmentUid(_arg_assignmentUid, _arg_accountPersonUid)
    val _result_findPeerReviewerAllocationsByPersonUidAndAssignmentUid =
        request.db.doorWrapper.getDaoByClass(ClazzAssignmentDao::class)
            .findPeerReviewerAllocationsByPersonUidAndAssignmentUid(_arg_assignmentUid, _arg_accountPersonUid)
    val replicationEntities = buildList {
        // If the assignment is not found it is simply left out, and all other entities are still
        // sent.
        if (_result_findByUidAndClazzUidAsync != null) {
            add(DoorReplicationEntity(520, 0L,
                json.encodeToJsonElement(ClazzAssignment.serializer(), _result_findByUidAndClazzUidAsync).jsonObject))
        }
        // Enrolments come from two places, this query and the permission rows below. The two lists
        // are appended with no de-duplication, so the same enrolment can appear twice in the
        // message.
        addAll(_result_findByAccountPersonUidAndClazzUid.map { _row ->
            DoorReplicationEntity(65, 0L,
                json.encodeToJsonElement(ClazzEnrolment.serializer(), _row).jsonObject)
        })
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.coursePermission?.let {
                DoorReplicationEntity(10012, 0L,
                    json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject)
            }
        })
        addAll(_result_personHasPermissionWithClazzEntities2.mapNotNull { row ->
            row.clazzEnrolment?.let {
                DoorReplicationEntity(65, 0L,
                    json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject)
            }
        })
        addAll(_result_findAllByPersonUidEntities.map { _row ->
            DoorReplicationEntity(10011, 0L,
                json.encodeToJsonElement(SystemPermission.serializer(), _row).jsonObject)
        })
        // Group memberships and peer reviewer allocations are lists of rows that are never null,
        // so each row becomes exactly one entity. Either list can be empty.
        addAll(_result_findCourseGroupMembersByPersonUidAndAssignmentUid.map { _row ->
            DoorReplicationEntity(243, 0L,
                json.encodeToJsonElement(CourseGroupMember.serializer(), _row).jsonObject)
        })
        addAll(_result_findPeerReviewerAllocationsByPersonUidAndAssignmentUid.map { _row ->
            DoorReplicationEntity(140, 0L,
                json.encodeToJsonElement(PeerReviewerAllocation.serializer(), _row).jsonObject)
        })
    }
    // This node's id goes into both the door-node-id header and the message.
    val _thisNodeId = request.db.doorWrapperNodeId
    val headers = buildList {
        add("door-node-id" to _thisNodeId.toString())
    }
    // The response has the same shape as every other function here, so clients can read all of
    // these endpoints the same way.
    return DoorJsonResponse(
        responseBody = json.encodeToString(DoorMessage.serializer(),
            DoorMessage(2, _thisNodeId, request.requireNodeId(), replicationEntities)),
        headers = headers,
    )
}
