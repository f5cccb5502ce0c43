/*
 * Exposes ClazzDao queries as HTTP handlers, one suspend extension per query. Each handler takes a
 * DoorHttpServerConfig and a DoorJsonRequest and reads its parameters from query strings, which
 * must hold JSON. It runs the DAO query, taking the first emission where the query returns a Flow.
 * Most handlers wrap the rows, plus any permission rows, as DoorReplicationEntity items inside a
 * DoorMessage addressed to the requesting node. The two handlers that return a single nullable
 * value encode it directly instead. Every response carries a door-node-id header holding this
 * database's node id.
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
import com.mineza.lib.db.entities.Clazz
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.CoursePermission
import com.mineza.lib.db.entities.CoursePicture
import com.mineza.lib.db.entities.CourseTerminology
import com.mineza.lib.db.entities.HolidayCalendar
import com.mineza.lib.db.entities.SystemPermission
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

/**
 * Returns the course found by code as plain JSON rather than a DoorMessage. The nullable
 * serializer writes a JSON null when no course matches. A missing "code" parameter becomes an
 * empty string before the query runs.
 */
suspend fun ClazzDao.findByClazzCode_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // The parameter is decoded as a JSON string, so the client must send it quoted (for example
    // "\"abc\""). A bare value fails to decode and kotlinx.serialization throws.
    val result = findByClazzCode(
        code = request.queryParam("code")?.let { serverConfig.json.decodeFromString(String.serializer(), it) } ?: ""
    )

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(Clazz.serializer().nullable, result),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Looks up one course by the "clazzUid" parameter and sends it back for replication. Despite the
 * handler name, the response holds the entity itself, not a boolean.
 */
suspend fun ClazzDao.clazzUidExistsAsync_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // An absent clazzUid falls back to 0L, and the lookup runs with that uid.
    val result = findByUidAsync(
        uid = request.queryParam("clazzUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
    )

    // The list is empty when no course matches, so the message still goes out, just with no
    // entities. A match adds one entry with table id 6 and the Clazz JSON.
    val entities = buildList {
        result?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
            ))
        }
    }

    // The sender is this database's node id, and the receiver is the node id that requireNodeId
    // reads from the request.
    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Same reply shape as clazzUidExistsAsync_DoorHttp, but it reads the "uid" parameter and gets the
 * course from the Flow query.
 */
suspend fun ClazzDao.findByUidAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // first() suspends until the Flow emits, keeps only that first value and cancels the
    // collection. If the Flow completes without emitting, it throws NoSuchElementException.
    val result = findByUidAsFlow(
        uid = request.queryParam("uid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
    ).first()

    // At most one entity: the course, if the query found one.
    val entities = buildList {
        result?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
            ))
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Sends the course together with the related rows loaded in the same result: the holiday calendar,
 * the terminology and the picture. Each related row becomes its own replication entity.
 */
suspend fun ClazzDao.findByUidWithHolidayCalendarAsync_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // All four entity blocks below start from this one nullable result, so a null result yields an
    // empty entity list.
    val result = findByUidWithHolidayCalendarAsync(
        uid = request.queryParam("uid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
    )


    // Only non-null parts are added. A course with a terminology but no calendar or picture yields
    // 2 entities, tagged 6 and 450.
    val entities = buildList {
        result?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), result).jsonObject
            ))
        }


        // Each related object carries its own table id alongside its serializer: 28 for the
        // calendar, 450 for the terminology, 125 for the picture.
        result?.holidayCalendar?.also {
            add(DoorReplicationEntity(
                tableId = 28,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(HolidayCalendar.serializer(), it).jsonObject
            ))
        }
        result?.terminology?.also {
            add(DoorReplicationEntity(
                tableId = 450,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(CourseTerminology.serializer(), it).jsonObject
            ))
        }
        result?.coursePicture?.also {
            add(DoorReplicationEntity(
                tableId = 125,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(CoursePicture.serializer(), it).jsonObject
            ))
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Paged course list handler. It decodes the filter parameters, loads one page through the paging
 * source and adds the requesting person's course and system permission rows. It also reports in a
 * header whether the end of pagination was reached.
 */
suspend fun ClazzDao.findClazzesWithPermission_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // Decoded once and used both for the course query and for the two permission lookups below.
    val accountPersonUid = request.queryParam("accountPersonUid")?.let {
        serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    // Reads the paging load parameters from the request, using a nullable Int key. How the call
    // handles missing paging parameters is decided inside requirePagingSourceLoadParams.
    val pagingLoadParams = request.requirePagingSourceLoadParams(serverConfig.json, Int.serializer().nullable)
    // Each missing parameter takes a default before the query: "" for searchQuery, an empty list
    // for excludeSelectedClazzList, 0 for sortOrder and filter, and 0L for currentTime and
    // permission.
    val dataSource = findClazzesWithPermission(
        searchQuery = request.queryParam("searchQuery")?.let {
            serverConfig.json.decodeFromString(String.serializer(), it) } ?: "",
        accountPersonUid = accountPersonUid,
        excludeSelectedClazzList = request.queryParam("excludeSelectedClazzList")?.let {
            serverConfig.json.decodeFromString(ListSerializer(Long.serializer()), it) } ?: listOf(),
        sortOrder = request.queryParam("sortOrder")?.let {
            serverConfig.json.decodeFromString(Int.serializer(), it) } ?: 0,
        filter = request.queryParam("filter")?.let {
            serverConfig.json.decodeFromString(Int.serializer(), it) } ?: 0,
        currentTime = request.queryParam("currentTime")?.let {
            serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
        permission = request.queryParam("permission")?.let {
            serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
    )

    // Loads only the page described by pagingLoadParams. The returned data and
    // endOfPaginationReached drive both the entity list and the response header.
    val pagingResult = dataSource.loadPageDataForHttp(pagingLoadParams)
    // Logs the page key and the end flag at VERBOSE level to help trace paging requests.
    serverConfig.logger.log(DoorLogLevel.VERBOSE,
        "DoorPaging: loaded from: ${pagingLoadParams.key} endOfPaginationReached=${pagingResult.endOfPaginationReached}"
    )

    // Passing 0L as the second argument, where clazzAndDetailPermissionsAsFlow_DoorHttp passes a
    // course uid, fetches the person's permission and enrolment rows for this page's replication
    // payload.
    val accPersonEntities = request.db.doorWrapper.getDaoByClass(CoursePermissionDao::class)
        .personHasPermissionWithClazzEntities2(accountPersonUid, 0L)
    // System-wide permission rows for the same person. Every returned row is added as an entity.
    val systemPermissions = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(accountPersonUid, true)

    // Entities are grouped by type rather than by course: all courses first, then active
    // enrolments, terminologies and pictures. Permission rows come last. For example, a page of 3
    // courses where 2 have an active enrolment and 1 has a picture gives 3 + 2 + 0 + 1 = 6
    // entities before the permission groups.
    val entities = buildList {
        // One Clazz entity per row on the page, tagged with table id 6.
        addAll(pagingResult.data.map { result ->
            DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), result).jsonObject
            )
        })

        // mapNotNull skips rows with no active enrolment, so this group can be shorter than the
        // page.
        addAll(pagingResult.data.mapNotNull { result ->
            result.clazzActiveEnrolment?.let {
                DoorReplicationEntity(
                    tableId = 65,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject
                )
            }
        })

        // Terminology per course, skipped when null.
        addAll(pagingResult.data.mapNotNull { result ->
            result.terminology?.let {
                DoorReplicationEntity(
                    tableId = 450,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(CourseTerminology.serializer(), it).jsonObject
                )
            }
        })
        // Course picture per course, skipped when null.
        addAll(pagingResult.data.mapNotNull { result ->
            result.coursePicture?.let {
                DoorReplicationEntity(
                    tableId = 125,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(CoursePicture.serializer(), it).jsonObject
                )
            }
        })

        // Permission rows from the lookup above. Entries whose coursePermission is null are
        // dropped.
        addAll(accPersonEntities.mapNotNull { perm ->
            perm.coursePermission?.let {
                DoorReplicationEntity(
                    tableId = 10012,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject
                )
            }
        })

        // Enrolments from the permission lookup use table id 65, the same as the active enrolments
        // above, so one enrolment can appear in both groups.
        addAll(accPersonEntities.mapNotNull { enrolment ->
            enrolment.clazzEnrolment?.let {
                DoorReplicationEntity(
                    tableId = 65,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject
                )
            }
        })

        // System permissions are never null-filtered here. Each row becomes one entity with table
        // id 10011.
        addAll(systemPermissions.map { systemPermission ->
            DoorReplicationEntity(
                tableId = 10011,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(SystemPermission.serializer(), systemPermission).jsonObject
            )
        })
    }

    // Unlike the other handlers, this one adds the door-paging-end-reached header, holding "true"
    // or "false".
    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf(
            "door-node-id" to request.db.doorWrapperNodeId.toString(),
            "door-paging-end-reached" to pagingResult.endOfPaginationReached.toString()
        )
    )
}

/**
 * Sends the course identified by clazzUid together with the person's permission and enrolment rows
 * for that course and their system permissions.
 */
suspend fun ClazzDao.clazzAndDetailPermissionsAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // Both uids default to 0L when absent, and the same values feed the permission lookups and the
    // course query.
    val accountPersonUid = request.queryParam("accountPersonUid")?.let {
        serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L
    val clazzUid = request.queryParam("clazzUid")?.let {
        serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L

    // Unlike the list handlers, this passes the actual clazzUid instead of 0L.
    val accPersonEntities = request.db.doorWrapper.getDaoByClass(CoursePermissionDao::class)
        .personHasPermissionWithClazzEntities2(accountPersonUid, clazzUid)

    val systemPermissions = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(accountPersonUid, true)

    // The course query runs after the permission lookups. Only its first emission is used.
    val result = clazzAndDetailPermissionsAsFlow(
        accountPersonUid = accountPersonUid,
        clazzUid = clazzUid,
    ).first()

    // Permission rows, enrolments and system permissions come first, and the course entity is
    // added last and only when the result holds one.
    val entities = buildList {
        addAll(accPersonEntities.mapNotNull { perm ->
            perm.coursePermission?.let {
                DoorReplicationEntity(
                    tableId = 10012,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject
                )
            }
        })

        addAll(accPersonEntities.mapNotNull { enrolment ->
            enrolment.clazzEnrolment?.let {
                DoorReplicationEntity(
                    tableId = 65,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject
                )
            }
        })

        addAll(systemPermissions.map { systemPermission ->
            DoorReplicationEntity(
                tableId = 10011,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(SystemPermission.serializer(), systemPermission).jsonObject
            )
        })

        // A null result or a null clazz adds nothing, so the message can carry permission rows
        // without the course.
        result?.clazz?.also {
            add(
                DoorReplicationEntity(
                    tableId = 6,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
                )
            )
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId, toNodeId = request.requireNodeId(), entities = entities)),
        headers = listOf(
            "door-node-id" to request.db.doorWrapperNodeId.toString()
        )
    )
}

/**
 * Sends the display view of a course as separate entities for the course, its terminology and its
 * picture.
 */
suspend fun ClazzDao.getClazzWithDisplayDetails_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // All three parameters default to 0L when absent, then the first Flow emission is taken.
    val result = getClazzWithDisplayDetails(
        clazzUid = request.queryParam("clazzUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
        currentTime = request.queryParam("currentTime")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L,
        accountPersonUid = request.queryParam("accountPersonUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
    ).first()


    // Each part is added only when present, so with no match the entity list is empty.
    val entities = buildList {
        result?.clazz?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
            ))
        }
        result?.terminology?.also {
            add(DoorReplicationEntity(
                tableId = 450,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(CourseTerminology.serializer(), it).jsonObject
            ))
        }
        result?.coursePicture?.also {
            add(DoorReplicationEntity(
                tableId = 125,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(CoursePicture.serializer(), it).jsonObject
            ))
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Returns the full course row through findByUidAsync, keyed by "clazzUid", in the same shape as
 * clazzUidExistsAsync_DoorHttp.
 */
suspend fun ClazzDao.getTitleByUidAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // An absent clazzUid queries with uid 0L.
    val result = findByUidAsync(
        uid = request.queryParam("clazzUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
    )

    val entities = buildList {
        result?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
            ))
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Runs two reads for the same uid: the name-and-terminology Flow for the terminology, and
 * findByUidAsync for the full course row.
 */
suspend fun ClazzDao.getClazzNameAndTerminologyAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val clazzUid = request.queryParam("clazzUid")?.let {
        serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L

    // Only result.terminology is used from this query. The course entity comes from the second
    // read.
    val result = getClazzNameAndTerminologyAsFlow(
        clazzUid = clazzUid
    ).first()

    // The Clazz entity is built from this full row.
    val clazz = findByUidAsync(
        uid = clazzUid
    )

    // Terminology (450) comes first and the course (6) second. Either one is left out when null.
    val entities = buildList {
        result?.terminology?.also {
            add(DoorReplicationEntity(
                tableId = 450,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(CourseTerminology.serializer(), it).jsonObject
            ))
        }
        clazz?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
            ))
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Uses the same queries and builds the same payload as getClazzNameAndTerminologyAsFlow_DoorHttp,
 * so a client receives the terminology and the course row.
 */
suspend fun ClazzDao.getClazzNameAsFlow_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    val clazzUid = request.queryParam("clazzUid")?.let {
        serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L

    // Only the terminology is read from this query's first emission.
    val result = getClazzNameAndTerminologyAsFlow(
        clazzUid = clazzUid
    ).first()

    // The full course row, added as the table 6 entity.
    val clazz = findByUidAsync(
        uid = clazzUid
    )

    val entities = buildList {
        result?.terminology?.also {
            add(DoorReplicationEntity(
                tableId = 450,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(CourseTerminology.serializer(), it).jsonObject
            ))
        }
        clazz?.also {
            add(DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
            ))
        }
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities
            )
        ),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Returns the course's time zone as plain JSON rather than a DoorMessage.
 */
suspend fun ClazzDao.getClazzTimeZoneByClazzUidAsync_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // An absent clazzUid queries with 0L.
    val result = getClazzTimeZoneByClazzUidAsync(
        clazzUid = request.queryParam("clazzUid")?.let { serverConfig.json.decodeFromString(Long.serializer(), it) } ?: 0L
    )

    // A null result is encoded as JSON null. Otherwise the client gets a quoted JSON string.
    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(String.serializer().nullable, result),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Sends every course the name query returns, one entity each, with no permission rows added.
 */
suspend fun ClazzDao.getCoursesByName_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // The "names" parameter must be a JSON array of strings, for example ["A","B"]. If absent, the
    // query runs with an empty list.
    val result = getCoursesByName(
        names = request.queryParam("names")?.let {
            serverConfig.json.decodeFromString(ListSerializer(String.serializer()), it)
        } ?: listOf()
    )

    // Maps one-to-one, so an empty result gives a message with no entities.
    val entities = result.map {
        DoorReplicationEntity(
            tableId = 6,
            entityPk = 0L,
            entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), it).jsonObject
        )
    }

    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities)),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}

/**
 * Sends the person's course list together with their course permission, enrolment and system
 * permission rows, built the same way as the paged handler but without paging.
 */
suspend fun ClazzDao.findOneRosterUserClazzes_DoorHttp(
    serverConfig: DoorHttpServerConfig,
    request: DoorJsonRequest
): DoorJsonResponse {
    // Used for both the course query and the permission lookups.
    val accountPersonUid = request.queryParam("accountPersonUid")?.let {
        serverConfig.json.decodeFromString(Long.serializer(), it)
    } ?: 0L

    // filterByEnrolledMemberPersonUid defaults to 0L when absent.
    val result = findOneRosterUserClazzes(
        accountPersonUid = accountPersonUid,
        filterByEnrolledMemberPersonUid = request.queryParam("filterByEnrolledMemberPersonUid")?.let {
            serverConfig.json.decodeFromString(Long.serializer(), it)
        } ?: 0L
    )

    // Passes 0L for the course uid, as the paged list handler does.
    val accPersonEntities = request.db.doorWrapper.getDaoByClass(CoursePermissionDao::class)
        .personHasPermissionWithClazzEntities2(accountPersonUid, 0L)
    val systemPermissions = request.db.doorWrapper.getDaoByClass(SystemPermissionDao::class)
        .findAllByPersonUid(accountPersonUid, true)

    // Order: courses (6), course permissions (10012), enrolments (65), system permissions (10011).
    // Null permission or enrolment entries are skipped.
    val entities = buildList {
        addAll(result.map { clazz ->
            DoorReplicationEntity(
                tableId = 6,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(Clazz.serializer(), clazz).jsonObject
            )
        })

        addAll(accPersonEntities.mapNotNull { perm ->
            perm.coursePermission?.let {
                DoorReplicationEntity(
                    tableId = 10012,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(CoursePermission.serializer(), it).jsonObject
                )
            }
        })

        addAll(accPersonEntities.mapNotNull { enrolment ->
            enrolment.clazzEnrolment?.let {
                DoorReplicationEntity(
                    tableId = 65,
                    entityPk = 0L,
                    entityJson = serverConfig.json.encodeToJsonElement(ClazzEnrolment.serializer(), it).jsonObject
                )
            }
        })

        addAll(systemPermissions.map { systemPermission ->
            DoorReplicationEntity(
                tableId = 10011,
                entityPk = 0L,
                entityJson = serverConfig.json.encodeToJsonElement(SystemPermission.serializer(), systemPermission).jsonObject
            )
        })
    }

    // Only the door-node-id header is set here, with no paging header.
    return DoorJsonResponse(
        responseBody = serverConfig.json.encodeToString(DoorMessage.serializer(),
            DoorMessage(what = 2,
                fromNodeId = request.db.doorWrapperNodeId,
                toNodeId = request.requireNodeId(), entities = entities)),
        headers = listOf("door-node-id" to request.db.doorWrapperNodeId.toString())
    )
}
