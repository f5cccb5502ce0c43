package com.mineza.door.ext

import androidx.paging.PagingSource
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.RepositoryConfig
import com.mineza.door.http.DoorJsonRequest
import io.github.aakira.napier.Napier
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * These names must agree between pagingSourceLoadParameters and requirePagingSourceLoadParams.
 */
private const val PAGING_KEY = "pagingKey"
private const val PAGING_LOAD_SIZE = "pagingLoadSize"
private const val PAGING_LOAD_TYPE = "pagingLoadType"

fun HttpRequestBuilder.setRepoUrl(config: RepositoryConfig, path: String) {
    // Plain concatenation: the endpoint must end in / and path must not start with one, or the
    // slash is doubled or missing.
    url(config.endpoint + path)
}

/**
 * Names this node to the server in the door-node-id header.
 */
fun HttpRequestBuilder.doorNodeIdHeader(repo: DoorDatabaseRepository) {
    header("door-node-id", repo.config.nodeId.toString())
}

/**
 * Sends the paging load parameters (key, size and whether it is a refresh, append or prepend) so
 * the server answers the same page window.
 */
fun HttpRequestBuilder.pagingSourceLoadParameters(
    json: Json,
    keySerializer: KSerializer<Int?>,
    loadParams: PagingSource.LoadParams<Int>,
) {
    // A null key, as on a first refresh, is sent as JSON null and decodes back to null on the
    // server.
    parameter(PAGING_KEY, json.encodeToString(keySerializer, loadParams.key))
    parameter(PAGING_LOAD_SIZE, loadParams.loadSize.toString())
    // Anything that is not Append or Prepend is sent as refresh.
    parameter(PAGING_LOAD_TYPE, when(loadParams) {
        is PagingSource.LoadParams.Append -> "append"
        is PagingSource.LoadParams.Prepend -> "prepend"
        else -> "refresh"
    })
}

/**
 * The load parameters that pagingSourceLoadParameters sent; throws when the request has none.
 */
fun DoorJsonRequest.requirePagingSourceLoadParams(
    json: Json,
    keySerializer: KSerializer<Int?>,
): PagingSource.LoadParams<Int> {
    // The size marks a paging request. A missing or non-numeric size throws
    // IllegalArgumentException, which the server answers with 400.
    val loadSize = queryParam(PAGING_LOAD_SIZE)?.toIntOrNull()
        ?: throw IllegalArgumentException("Request has no paging load parameters")
    val key = queryParam(PAGING_KEY)?.let { json.decodeFromString(keySerializer, it) }
    // Append and prepend need a key, so a missing one becomes 0. Placeholders are always off.
    return when(queryParam(PAGING_LOAD_TYPE)) {
        "append" -> PagingSource.LoadParams.Append(key ?: 0, loadSize, false)
        "prepend" -> PagingSource.LoadParams.Prepend(key ?: 0, loadSize, false)
        else -> PagingSource.LoadParams.Refresh(key, loadSize, false)
    }
}

/**
 * Runs a pull; a failure is logged and swallowed so the caller goes on with local data.
 */
suspend fun DoorDatabaseRepository.replicateHttpRequestCatchAndLog(repoPath: String, block: suspend () -> Unit) {
    // Any Exception from the pull is logged at verbose level only and not rethrown.
    try {
        block()
    }catch(e: Exception) {
        Napier.v(e, "DoorLog") { replicateHttpRequestCatchAndLogMessage(repoPath) }
    }
}

/**
 * Runs a pull; a failure is logged and rethrown.
 */
suspend fun <T> DoorDatabaseRepository.replicateHttpRequestOrThrow(path: String, block: suspend () -> T): T {
    try {
        return block()
    }catch(e: Exception) {
        Napier.v(e, "DoorLog") { replicateHttpRequestOrThrowMessage(path) }
        // The same exception is rethrown after logging, so the caller sees the original failure.
        throw e
    }
}
