// Stand-in for androidx.room.RoomDatabase, which is not served for the JVM. The code only uses it as
// the type of a database handle; com.mineza.core.db.MinezaDatabase is the one real subclass.
package androidx.room

/**
 * Empty, unlike Room's RoomDatabase, which has open, close and query members.
 */
abstract class RoomDatabase
