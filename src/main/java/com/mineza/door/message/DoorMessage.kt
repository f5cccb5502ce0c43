package com.mineza.door.message

import com.mineza.door.replication.DoorReplicationEntity
import kotlinx.serialization.Serializable

/**
 * A message between nodes; what = 2 carries replicated entities from one node to another.
 */
@Serializable
class DoorMessage(
    val what: Int,
    val fromNodeId: Long,
    val toNodeId: Long,
    val entities: List<DoorReplicationEntity>,
)
