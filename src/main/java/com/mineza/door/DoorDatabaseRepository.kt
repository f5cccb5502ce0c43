package com.mineza.door

import androidx.room.RoomDatabase
import com.mineza.core.db.MinezaDatabase
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import kotlin.reflect.KClass

/**
 * Where the repository pulls from: the server's endpoint (ending in /), the HttpClient, the json
 * both sides use and this node's id.
 */
class RepositoryConfig(
    val endpoint: String,
    val httpClient: HttpClient,
    val json: Json = MinezaDatabase.JSON,
    val nodeId: Long,
)

/**
 * The client side of the database: its DAOs are the X_Repo classes (the wrapper DAO where no repo
 * class exists), which pull from the server and answer from the local database.
 */
class DoorDatabaseRepository(
    val db: MinezaDatabase,
    val config: RepositoryConfig,
) {

    /**
     * One DAO per class for the life of this repository; access is guarded by synchronizing on
     * this map.
     */
    private val daos = mutableMapOf<KClass<*>, Any>()

    /**
     * The DAO of class [daoClass]: its X_Repo where one exists, built on the local DAO that the
     * database hands out, else that local DAO.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getDaoByClass(daoClass: KClass<T>): T = synchronized(daos) {
        // The first call builds the DAO, and later calls return the same instance.
        daos.getOrPut(daoClass) {
            val localDao = db.getDaoByClass(daoClass)
            val repoClass = try {
                // The repo class is found by name: the DAO's binary name plus _Repo.
                Class.forName(daoClass.java.name + "_Repo")
            }catch(e: ClassNotFoundException) {
                // With no repo class, the local DAO itself is cached and returned.
                return@getOrPut localDao
            }
            // The repo class needs exactly this constructor (database, repository, local DAO,
            // client, node id, endpoint). Any other signature makes getConstructor throw
            // NoSuchMethodException.
            repoClass.getConstructor(RoomDatabase::class.java, DoorDatabaseRepository::class.java, daoClass.java,
                HttpClient::class.java, Long::class.java, String::class.java)
                .newInstance(db, this, localDao, config.httpClient, config.nodeId, config.endpoint)
        } as T
    }

    fun replicateHttpRequestCatchAndLogMessage(path: String): String =
        "$this: replicateHttpRequestCatchAndLog: exception for $path"

    fun replicateHttpRequestOrThrowMessage(path: String): String =
        "$this: replicateHttpRequestOrThrow: exception for $path"

    override fun toString(): String = "DoorDatabaseRepository(${config.endpoint})"
}
