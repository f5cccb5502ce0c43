package com.mineza.door.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.mineza.door.DoorDatabaseRepository
import io.ktor.client.statement.HttpResponse

/**
 * One page as the server sends it: the rows and whether there are no more.
 */
class HttpPageResult<T>(val data: List<T>, val endOfPaginationReached: Boolean)

/**
 * Runs this source's own load and turns the result into what an HTTP reply carries. The end flag
 * is true when the page has no nextKey. Error rethrows its throwable, and Invalid becomes an
 * IllegalStateException.
 */
suspend fun <T : Any> PagingSource<Int, T>.loadPageDataForHttp(params: PagingSource.LoadParams<Int>): HttpPageResult<T> {
    return when(val result = load(params)) {
        is PagingSource.LoadResult.Page -> HttpPageResult(result.data, result.nextKey == null)
        is PagingSource.LoadResult.Error -> throw result.throwable
        is PagingSource.LoadResult.Invalid -> throw IllegalStateException("Paging source was invalidated")
    }
}

/**
 * The number of rows of the page that these params load from position key.
 */
fun getLimit(params: PagingSource.LoadParams<Int>, key: Int): Int =
    if(params is PagingSource.LoadParams.Prepend) minOf(key, params.loadSize) else params.loadSize

/**
 * The position of the first row of that page, never past itemCount.
 */
fun getOffset(params: PagingSource.LoadParams<Int>, key: Int, itemCount: Int): Int =
    if(params is PagingSource.LoadParams.Prepend) maxOf(0, key - params.loadSize) else minOf(key, itemCount)

/**
 * The end-of-paging flag that the server put in the door-paging-end-reached header.
 */
fun HttpResponse.endOfPaginationReached(): Boolean =
    headers["door-paging-end-reached"]?.toBoolean() ?: false

/**
 * Pages always come from the local source; before each load the pull for the same page runs, and
 * its answer tells whether the server has more pages. A failed pull is the load's error.
 */
class DoorRepositoryReplicatePullPagingSource<T : Any>(
    val repo: DoorDatabaseRepository,
    val repoPath: String,
    private val source: PagingSource<Int, T>,
    private val onLoadHttp: suspend (PagingSource.LoadParams<Int>) -> Boolean,
) : PagingSource<Int, T>() {

    init {
        // Without this, an invalidated local source would leave this wrapper serving stale pages,
        // because Paging only reloads after this wrapper is invalidated.
        source.registerInvalidatedCallback { invalidate() }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        // The pull runs first so that rows it stores are already local when source.load runs. If
        // the pull throws, the local load is skipped.
        val endOfPaginationReached = try {
            onLoadHttp(params)
        }catch(e: Exception) {
            return LoadResult.Error(e)
        }
        val localResult = source.load(params)
        // Only the server's end flag can clear nextKey. Otherwise the local keys stand, and a
        // local Error or Invalid passes through unchanged.
        return if(localResult is LoadResult.Page && endOfPaginationReached) {
            LoadResult.Page(localResult.data, localResult.prevKey, null)
        }else {
            localResult
        }
    }

    /**
     * Delegated so that a refresh resumes at the position the local source picks.
     */
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = source.getRefreshKey(state)
}
