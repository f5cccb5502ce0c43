package com.mineza.door.ext

import androidx.room.RoomDatabase
import com.mineza.core.db.MinezaDatabase

/**
 * The database that keys come from; this runtime has no nested handles, so it is the database itself.
 */
val RoomDatabase.rootDatabase: RoomDatabase
    get() = this

/**
 * Hands out primary keys by table id: nextId / nextIdAsync.
 */
val RoomDatabase.doorPrimaryKeyManager: MinezaDatabase
    get() = this as MinezaDatabase

/**
 * This database's node id.
 */
val RoomDatabase.doorWrapperNodeId: Long
    get() = (this as MinezaDatabase).nodeId

/**
 * Gives DAOs by class through getDaoByClass: the X_DoorWrapper where one exists, else the plain DAO.
 */
val RoomDatabase.doorWrapper: MinezaDatabase
    get() = this as MinezaDatabase
