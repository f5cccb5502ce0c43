package com.mineza.door.log

import io.github.aakira.napier.Napier

enum class DoorLogLevel { VERBOSE }

/**
 * Writes the runtime's log lines through Napier at the given level.
 */
class DoorLogger {
    fun log(level: DoorLogLevel, message: String) {
        when(level) {
            // Same DoorLog tag as the repository pull logs.
            DoorLogLevel.VERBOSE -> Napier.v(message, tag = "DoorLog")
        }
    }
}
