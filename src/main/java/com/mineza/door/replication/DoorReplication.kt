package com.mineza.door.replication

import androidx.room.RoomDatabase
import com.mineza.core.db.MinezaDatabase
import com.mineza.door.DoorDatabaseRepository
import com.mineza.door.message.DoorMessage
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * One replicated row: the table it belongs to and the row itself as a JSON object keyed by column.
 */
@Serializable
class DoorReplicationEntity(
    val tableId: Int,
    val entityPk: Long,
    val entityJson: JsonObject,
)

/**
 * Stores every entity of a server reply in the local table that its table id names, replacing the
 * row with the same key. Throws when the server answered with an error.
 */
suspend fun RoomDatabase.onClientRepoDoorMessageHttpResponse(response: HttpResponse, json: Json) {
    /**
     * The body is read before the status check so that the error message includes the server's
     * text.
     */
    val bodyText = response.bodyAsText()
    if(!response.status.isSuccess())
        throw IllegalStateException("Server answered ${response.status}: $bodyText")
    /**
     * Throws if the body is not a DoorMessage, and then nothing is stored.
     */
    val message = json.decodeFromString(DoorMessage.serializer(), bodyText)
    (this as MinezaDatabase).storeReplicationEntities(message.entities)
}

/**
 * Runs a local write and then marks the table as changed, so local flows and paging sources see it.
 */
suspend fun <T> DoorDatabaseRepository.withRepoChangeMonitorAsync(tableName: String, block: suspend () -> T): T {
    // Notification follows the block, so if the block throws, no change is signalled.
    val result = block()
    db.notifyTablesChanged(setOf(tableName))
    return result
}

/**
 * Blocking counterpart of withRepoChangeMonitorAsync, with the same order.
 */
fun <T> DoorDatabaseRepository.withRepoChangeMonitor(tableName: String, block: () -> T): T {
    val result = block()
    db.notifyTablesChanged(setOf(tableName))
    return result
}
