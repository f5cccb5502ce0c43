package com.mineza.door.log

import io.github.aakira.napier.Napier

enum class DoorLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }

/**
 * Writes the runtime's log lines through Napier at the given level.
 */
class DoorLogger {
    fun log(level: DoorLogLevel, message: String) {
        when(level) {
            DoorLogLevel.VERBOSE -> Napier.v(message, tag = "DoorLog")
            DoorLogLevel.DEBUG -> Napier.d(message, tag = "DoorLog")
            DoorLogLevel.INFO -> Napier.i(message, tag = "DoorLog")
            DoorLogLevel.WARNING -> Napier.w(message, tag = "DoorLog")
            DoorLogLevel.ERROR -> Napier.e(message, tag = "DoorLog")
        }
    }
}
