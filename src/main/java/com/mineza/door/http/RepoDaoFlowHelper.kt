package com.mineza.door.http

import com.mineza.door.DoorDatabaseRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

interface RepositoryDaoWithFlowHelper {
    val repoDaoFlowHelper: RepoDaoFlowHelper
}

class RepoDaoFlowHelper(val repo: DoorDatabaseRepository) {

    /**
     * Emits what the local flow emits; the remote pull starts when the flow is collected, and what
     * it stores reaches the collector through the local flow.
     */
    fun <T> asRepoFlow(flow: Flow<T>, block: suspend () -> Unit): Flow<T> = channelFlow {
        // The pull runs in the channelFlow's scope, so it is cancelled when collection stops. Its
        // failure is not caught here.
        launch { block() }
        flow.collect { send(it) }
    }
}
