/*
 * Serves two paged discussion-post queries over HTTP as replication messages. Each handler decodes
 * JSON-encoded query parameters with defaults, builds paging load parameters from the request, and
 * loads one page from the DAO's PagingSource. It then runs further DAO queries on the same key and
 * wraps every resulting row as a DoorReplicationEntity inside a DoorMessage addressed to the
 * requesting node. Response headers carry this node's id and whether the end of pagination was
 * reached. The two handlers share only the server config's json instance and logger.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.door.ext.doorWrapperNodeId
import com.mineza.door.ext.requirePagingSourceLoadParams
import com.mineza.door.http.DoorHttpServerConfig
import com.mineza.door.http.DoorJsonRequest
import com.mineza.door.http.DoorJsonResponse
import com.mineza.door.log.DoorLogLevel
import com.mineza.door.message.DoorMessage
import com.mineza.door.paging.loadPageDataForHttp
import com.mineza.door.replication.DoorReplicationEntity
import com.mineza.lib.db.composites.PersonAndPicture
import com.mineza.lib.db.entities.DiscussionPost
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

public suspend fun DiscussionPostDao.getTopLevelPostsByCourseBlockUid_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json

    // The value is parsed as JSON, so "42" decodes to 42L, while a value that is not valid JSON
    // for a Long makes decodeFromString throw. A missing parameter falls back to 0L.
    val courseBlockUid:kotlin.Long = request.queryParam("courseBlockUid")?.let {
        json.decodeFromString(serializer<kotlin.Long>(), it)
    } ?: 0L
    // Decides whether the query includes deleted posts
    val includeDeleted:kotlin.Boolean = request.queryParam("includeDeleted")?.let {
        json.decodeFromString(serializer<kotlin.Boolean>(), it)
    } ?: false


    // The page key is decoded as a nullable Int, and the load size and kind come from the request.
    val pagingLoadParams: PagingSource.LoadParams<Int> = request.requirePagingSourceLoadParams(json,
        kotlinx.serialization.serializer<kotlin.Int?>())
    // Only a single page is loaded here. The caller learns whether more pages exist from the
    // endOfPaginationReached header.
    val pagingSourceResult = getTopLevelPostsByCourseBlockUid(courseBlockUid, includeDeleted).loadPageDataForHttp(pagingLoadParams)
    val topLevelPosts = pagingSourceResult.data
    serverConfig.logger.log(DoorLogLevel.VERBOSE,
        "DoorPaging: loaded from: ${pagingLoadParams.key} " +
            "endOfPaginationReached=${pagingSourceResult.endOfPaginationReached}")
    // These queries take only courseBlockUid, not the page parameters or includeDeleted. Their
    // results therefore do not change with the page that was loaded.
    val topLevelPostsByCourseBlockUidPersons = getTopLevelPostsByCourseBlockUidPersons(courseBlockUid)
    val topLevelPostsByCourseBlockUidLatestMessage = getTopLevelPostsByCourseBlockUidLatestMessage(courseBlockUid)

    // The same id is sent as fromNodeId in the message and in the door-node-id header.
    val thisNodeId = request.db.doorWrapperNodeId
    return DoorJsonResponse(

        responseBody = json.encodeToString(DoorMessage.serializer(), DoorMessage(
            what = 2,
            fromNodeId = thisNodeId,
            toNodeId = request.requireNodeId(),
            entities = buildList<DoorReplicationEntity> {
                // Entities are appended in a fixed order: page posts, persons, pictures, then
                // latest-message posts. Every entity is sent with entityPk 0L.
                addAll(topLevelPosts.map {
                    DoorReplicationEntity(132, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
                })
                // mapNotNull drops rows without a person. For example, three rows with one null
                // person yield two Person entities.
                addAll(topLevelPostsByCourseBlockUidPersons.mapNotNull { it.person }.map {
                    DoorReplicationEntity(9, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(Person.serializer(), it).jsonObject)
                })
                // Pictures are filtered separately from persons. A row may therefore contribute a
                // Person but no PersonPicture, or the reverse.
                addAll(topLevelPostsByCourseBlockUidPersons.mapNotNull { it.picture }.map {
                    DoorReplicationEntity(50, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)
                })
                // These posts carry the same tag, 132, as the page posts. No de-duplication is
                // done, so a post present in both lists is sent twice.
                addAll(topLevelPostsByCourseBlockUidLatestMessage.map {
                    DoorReplicationEntity(132, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
                })
            }

        )),
        headers = listOf(
            "door-node-id" to thisNodeId.toString(),
            "door-paging-end-reached" to pagingSourceResult.endOfPaginationReached.toString()
        )
    )
}
/**
 * Follows the same steps as the course-block handler but is keyed by postUid. Its page rows are
 * composites, and it has no latest-message query.
 */
public suspend fun DiscussionPostDao.findByPostIdWithAllReplies_DoorHttp(serverConfig: DoorHttpServerConfig, request: DoorJsonRequest): DoorJsonResponse {
    val json = serverConfig.json

    val postUid:kotlin.Long = request.queryParam("postUid")?.let {
        json.decodeFromString(serializer<kotlin.Long>(), it)
    } ?: 0L
    // Decides whether the query includes deleted posts
    val includeDeleted:kotlin.Boolean = request.queryParam("includeDeleted")?.let {
        json.decodeFromString(serializer<kotlin.Boolean>(), it)
    } ?: false


    val pagingLoadParams: PagingSource.LoadParams<Int> = request.requirePagingSourceLoadParams(json,
        kotlinx.serialization.serializer<kotlin.Int?>())
    // If postUid is missing it defaults to 0L, and includeDeleted defaults to false, matching the
    // other handler.
    val pagingSourceResult = findByPostIdWithAllReplies(postUid, includeDeleted).loadPageDataForHttp(pagingLoadParams)
    val posts = pagingSourceResult.data
    serverConfig.logger.log(DoorLogLevel.VERBOSE,
        "DoorPaging: loaded from: ${pagingLoadParams.key} " +
            "endOfPaginationReached=${pagingSourceResult.endOfPaginationReached}")
    // This query takes only postUid, so the same persons are returned whichever page was
    // requested.
    val findByPostIdWithAllRepliesPersons = findByPostIdWithAllRepliesPersons(postUid)

    val thisNodeId = request.db.doorWrapperNodeId
    return DoorJsonResponse(

        responseBody = json.encodeToString(DoorMessage.serializer(), DoorMessage(
            what = 2,
            fromNodeId = thisNodeId,
            toNodeId = request.requireNodeId(),
            entities = buildList<DoorReplicationEntity> {
                // Page rows whose discussionPost is null are skipped, so the entity count can be
                // smaller than the page size.
                addAll(posts.mapNotNull { it.discussionPost }.map {
                    DoorReplicationEntity(132, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(DiscussionPost.serializer(), it).jsonObject)
                })
                addAll(findByPostIdWithAllRepliesPersons.mapNotNull { it.person }.map {
                    DoorReplicationEntity(9, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(Person.serializer(), it).jsonObject)
                })
                // As in the other handler, a picture can be sent without its person, or a person
                // without a picture.
                addAll(findByPostIdWithAllRepliesPersons.mapNotNull { it.picture }.map {
                    DoorReplicationEntity(50, entityPk = 0L,
                    entityJson = json.encodeToJsonElement(PersonPicture.serializer(), it).jsonObject)
                })
            }

        )),
        headers = listOf(
            "door-node-id" to thisNodeId.toString(),
            "door-paging-end-reached" to pagingSourceResult.endOfPaginationReached.toString()
        )
    )
}
