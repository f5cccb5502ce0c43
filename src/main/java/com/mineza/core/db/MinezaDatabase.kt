package com.mineza.core.db

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.RoomDatabase
import com.mineza.door.paging.getLimit
import com.mineza.door.paging.getOffset
import com.mineza.door.replication.DoorReplicationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * The database: SQLite over JDBC, in the file at [path], with the tables of schema.sql. Rows map to
 * entities through their serializers (a JSON object keyed by column); a composite's embedded
 * entities fill from the same row. Writes mark the tables they name as changed, which re-runs
 * flows and invalidates paging sources that read them.
 */
class MinezaDatabase(val path: String) : RoomDatabase() {

    /**
     * The jdbc:sqlite URL opens the file at path, creating it when missing. Every read and write
     * shares this one connection.
     */
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    /**
     * SupervisorJob keeps one failed invalidation watcher from cancelling the others. close
     * cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each emission is the set of table names that a write touched. The extra buffer lets tryEmit
     * hand a change off without suspending. With no subscriber an emission is dropped, which does
     * no harm because a flow that subscribes later runs its query afresh.
     */
    private val changes = MutableSharedFlow<Set<String>>(extraBufferCapacity = 1024)

    /**
     * Holds the columnsOf result per table. It is filled on first use and never refreshed.
     */
    private val tableColumns = mutableMapOf<String, List<Pair<String, Boolean>>>()

    private val daos = mutableMapOf<KClass<*>, Any>()

    /**
     * Every table in the file. tablesIn uses it to tell which tables a statement touches.
     */
    private val tableNames: Set<String>

    /**
     * This database's node id, made once and kept in the DoorNode table.
     */
    val nodeId: Long

    /**
     * Order matters here: tableNames must be set before the DoorNode insert, because execute calls
     * tablesIn.
     */
    init {
        // The schema is read from the classpath root. A missing resource fails here with a
        // NullPointerException.
        val schema = MinezaDatabase::class.java.getResource("/schema.sql")!!.readText()
        // The schema runs on every open, so each statement must succeed on a file that already has
        // its tables. Statements split at a semicolon followed by a newline, so none may hold that
        // sequence inside its own body.
        connection.createStatement().use { statement ->
            schema.split(";\n").filter { it.isNotBlank() }.forEach { statement.executeUpdate(it) }
        }
        tableNames = query("SELECT name FROM sqlite_master WHERE type = 'table'", String.serializer()).toSet()
        // The new id falls in 1 until Int.MAX_VALUE, so nodeId shl 32 in nextId stays below 2^63
        // and keys stay positive. Later opens read the stored value.
        nodeId = queryOne("SELECT nodeId FROM DoorNode", Long.serializer()) ?: Random.nextInt(1, Int.MAX_VALUE).toLong().also {
            execute("INSERT INTO DoorNode (nodeId) VALUES (:nodeId)", "nodeId" to it)
        }
    }

    /**
     * A unique positive key for the table [tableId]: this node's id in the high bits and the table's
     * own counter, kept in the database, in the low bits, so no two nodes hand out the same key.
     */
    fun nextId(tableId: Int): Long {
        // The single upsert makes a table's first seq 1 and adds one per call, so two callers
        // never get the same seq.
        val seq = queryOne("""
            INSERT INTO DoorPrimaryKeySequence (tableId, nextSeq) VALUES (:tableId, 1)
            ON CONFLICT (tableId) DO UPDATE SET nextSeq = nextSeq + 1
            RETURNING nextSeq""", Long.serializer(), "tableId" to tableId)!!
        // Example: nodeId 5 and seq 3 give 5 shl 32 = 21474836480, or 3 = 21474836483.
        return (nodeId shl 32) or seq
    }

    /**
     * The query runs on the calling thread; there is no dispatcher switch.
     */
    suspend fun nextIdAsync(tableId: Int): Long = nextId(tableId)

    /**
     * The DAO of class [daoClass]: its X_DoorWrapper where one exists, else the plain DAO (X_JdbcImpl).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getDaoByClass(daoClass: KClass<T>): T = synchronized(daos) {
        // The lock means concurrent first calls build the DAO only once. The result is shared by
        // all callers.
        daos.getOrPut(daoClass) {
            // The implementation class needs a public constructor taking MinezaDatabase.
            val dao = Class.forName(daoClass.java.name + "_JdbcImpl")
                .getConstructor(MinezaDatabase::class.java).newInstance(this)
            // Only ClassNotFoundException means there is no wrapper. Other reflection failures
            // propagate.
            val wrapperClass = try {
                Class.forName(daoClass.java.name + "_DoorWrapper")
            }catch(e: ClassNotFoundException) {
                null
            }
            // The wrapper takes the plain DAO and is cached in its place, so callers get the
            // wrapper whenever one exists.
            wrapperClass?.getConstructor(RoomDatabase::class.java, daoClass.java)?.newInstance(this, dao) ?: dao
        } as T
    }

    fun notifyTablesChanged(tables: Set<String>) {
        // tryEmit never suspends, so this may be called while the connection lock is held.
        changes.tryEmit(tables)
    }

    /**
     * Any identifier equal to a table name counts, including one inside a string literal. Matching
     * is case-sensitive, so a table written in another case is not seen.
     */
    private fun tablesIn(sql: String): Set<String> =
        Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(sql).map { it.value }.filter { it in tableNames }.toSet()

    /**
     * Turns `:name` parameters (named, from [named]) and `?` placeholders (in order, from
     * [positional]) into bound JDBC placeholders. A collection value expands to one placeholder per
     * element, for `IN (:list)`.
     */
    private fun prepare(sql: String, named: Map<String, Any?>, positional: List<Any?> = emptyList()): PreparedStatement {
        val out = StringBuilder()
        val values = mutableListOf<Any?>()
        var positionalIndex = 0
        // Inside a single-quoted literal, ':' and '?' are copied as text. A doubled quote ('')
        // flips twice, so the scan stays inside the literal.
        var inQuote = false
        var i = 0
        // Example: listOf(4, 7) writes "?,?" and binds 4 then 7. An empty collection writes no
        // placeholder at all.
        fun addValue(value: Any?) {
            if(value is Collection<*>) {
                out.append(value.joinToString(",") { "?" })
                values.addAll(value)
            }else {
                out.append('?')
                values.add(value)
            }
        }
        while(i < sql.length) {
            val c = sql[i]
            if(c == '\'') inQuote = !inQuote
            // A ':' needs a letter or underscore after it, so ":1" passes through unchanged.
            if(!inQuote && c == ':' && i + 1 < sql.length && (sql[i + 1].isLetter() || sql[i + 1] == '_')) {
                var end = i + 1
                while(end < sql.length && (sql[end].isLetterOrDigit() || sql[end] == '_')) end++
                val name = sql.substring(i + 1, end)
                // A name used twice binds its value twice, once per occurrence. Named values that
                // the SQL never uses are ignored.
                if(name !in named) throw IllegalArgumentException("No value for :$name")
                addValue(named[name])
                i = end
                continue
            }
            // Each ? takes the next positional value. More ? than values throws
            // IndexOutOfBoundsException.
            if(!inQuote && c == '?') addValue(positional[positionalIndex++]) else out.append(c)
            i++
        }
        val statement = connection.prepareStatement(out.toString())
        // Booleans are stored as 1 or 0, the form that toJsonValue reads back as a boolean.
        values.forEachIndexed { index, value ->
            statement.setObject(index + 1, when(value) {
                is Boolean -> if(value) 1 else 0
                else -> value
            })
        }
        // The caller owns the statement and must close it.
        return statement
    }

    /**
     * The current row of [resultSet], by column label.
     */
    private fun rowOf(resultSet: ResultSet): Map<String, Any?> =
        (1..resultSet.metaData.columnCount).associate { resultSet.metaData.getColumnLabel(it) to resultSet.getObject(it) }

    private fun <T> mapRows(resultSet: ResultSet, serializer: KSerializer<T>): List<T> {
        val result = mutableListOf<T>()
        while(resultSet.next()) {
            val row = rowOf(resultSet)
            // A primitive serializer reads only the first column. A nullable one keeps its
            // primitive kind, so a NULL column becomes JsonNull and decodes to null.
            val element = if(serializer.descriptor.kind is PrimitiveKind) {
                toJsonValue(serializer.descriptor, row.values.firstOrNull())
            }else {
                // A row whose columns are all NULL decodes from an empty object, so every property
                // takes its default.
                rowToJson(serializer.descriptor, row) ?: JsonObject(emptyMap())
            }
            result += JSON.decodeFromJsonElement(serializer, element)
        }
        return result
    }

    /**
     * The JSON object of a row for [descriptor]: each property from the column of the same name, each
     * embedded entity from the same row. Null when none of its columns is set.
     */
    private fun rowToJson(descriptor: SerialDescriptor, row: Map<String, Any?>): JsonObject? {
        var anySet = false
        val content = mutableMapOf<String, JsonElement>()
        // Columns match by property name, so an embedded entity fills from the same flat row.
        // Aliases such as caUid AS cbUid supply its columns.
        for(i in 0 until descriptor.elementsCount) {
            val name = descriptor.getElementName(i)
            val elementDescriptor = descriptor.getElementDescriptor(i)
            if(elementDescriptor.kind == StructureKind.CLASS) {
                val embedded = rowToJson(elementDescriptor, row)
                if(embedded != null) {
                    content[name] = embedded
                    anySet = true
                }else if(elementDescriptor.isNullable) {
                    content[name] = JsonNull
                }
            }else if(row.containsKey(name)) {
                val value = row[name]
                if(value != null) anySet = true
                content[name] = toJsonValue(elementDescriptor, value)
            }
        }
        return if(anySet) JsonObject(content) else null
    }

    private fun toJsonValue(descriptor: SerialDescriptor, value: Any?): JsonElement = when {
        value == null -> JsonNull
        // SQLite has no boolean type, so any non-zero number reads as true.
        descriptor.kind == PrimitiveKind.BOOLEAN -> JsonPrimitive((value as Number).toLong() != 0L)
        descriptor.kind == PrimitiveKind.STRING -> JsonPrimitive(value.toString())
        descriptor.kind == PrimitiveKind.FLOAT || descriptor.kind == PrimitiveKind.DOUBLE ->
            JsonPrimitive((value as Number).toDouble())
        // Other numbers become whole JSON numbers; a fractional 2.7 becomes 2.
        value is Number -> JsonPrimitive(value.toLong())
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Example: "abc" gives "abc", true gives 1, 3 gives 3L and 2.5 gives 2.5. An object or array
     * is stored as its JSON text.
     */
    private fun jsonToSql(element: JsonElement?): Any? = when {
        element == null || element is JsonNull -> null
        element !is JsonPrimitive -> element.toString()
        // The string test must come first. booleanOrNull reads only the content, so the string
        // "true" would otherwise be stored as 1.
        element.isString -> element.content
        element.booleanOrNull != null -> if(element.booleanOrNull == true) 1 else 0
        else -> element.content.toLongOrNull() ?: element.content.toDouble()
    }

    /**
     * The lock serialises all use of the single connection. Because it is re-entrant, calls made
     * inside withTransaction on the same thread proceed.
     */
    fun <T> query(sql: String, serializer: KSerializer<T>, vararg params: Pair<String, Any?>): List<T> =
        synchronized(connection) {
            prepare(sql, params.toMap()).use { mapRows(it.executeQuery(), serializer) }
        }

    /**
     * Reads every row and keeps the first. It is null when there are no rows.
     */
    fun <T> queryOne(sql: String, serializer: KSerializer<T>, vararg params: Pair<String, Any?>): T? =
        query(sql, serializer, *params).firstOrNull()

    /**
     * Runs a raw query whose `?` placeholders take [args] in order.
     */
    fun <T> rawQuery(sql: String, serializer: KSerializer<T>, args: List<Any?>): List<T> =
        synchronized(connection) {
            prepare(sql, emptyMap(), args).use { mapRows(it.executeQuery(), serializer) }
        }

    /**
     * Emits the query's result now and again each time a table that it reads is written.
     */
    fun <T> queryFlow(sql: String, serializer: KSerializer<T>, vararg params: Pair<String, Any?>): Flow<List<T>> {
        val tables = tablesIn(sql)
        // onSubscription emits only once the subscription is in place, so no write can slip
        // between the first result and listening. The flow never completes on its own.
        return changes.onSubscription { emit(tables) }
            .filter { changed -> changed.any { it in tables } }
            .map { query(sql, serializer, *params) }
            .flowOn(Dispatchers.IO)
    }

    fun <T> queryOneFlow(sql: String, serializer: KSerializer<T>, vararg params: Pair<String, Any?>): Flow<T?> =
        queryFlow(sql, serializer, *params).map { it.firstOrNull() }

    /**
     * Pages through the query with LIMIT/OFFSET; the key is the position of a page's first row.
     */
    fun <T : Any> queryPagingSource(sql: String, serializer: KSerializer<T>, vararg params: Pair<String, Any?>): PagingSource<Int, T> =
        JdbcPagingSource(sql) { limit, offset ->
            query("$sql LIMIT :_limit OFFSET :_offset", serializer, *params, "_limit" to limit, "_offset" to offset)
        }

    /**
     * Pages through a raw query whose `?` placeholders take [args] in order.
     */
    fun <T : Any> rawQueryPagingSource(sql: String, serializer: KSerializer<T>, args: List<Any?>): PagingSource<Int, T> =
        JdbcPagingSource(sql) { limit, offset -> rawQuery("$sql LIMIT ? OFFSET ?", serializer, args + listOf(limit, offset)) }

    /**
     * Loads pages of [sql] through [loadRows] (limit, offset) and is invalidated when a table that the
     * query reads is written.
     */
    private inner class JdbcPagingSource<T : Any>(
        sql: String,
        private val loadRows: (Int, Int) -> List<T>,
    ) : PagingSource<Int, T>() {

        init {
            val tables = tablesIn(sql)
            // UNDISPATCHED runs the coroutine until first suspends inside changes, so the source
            // is listening before its constructor returns. The watch is one-shot, since an
            // invalidated source is replaced.
            val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                changes.first { changed -> changed.any { it in tables } }
                invalidate()
            }
            // Ends the watcher when the source is invalidated for any other reason.
            registerInvalidatedCallback { job.cancel() }
        }

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
            // The key is the offset of a page's first row. A load with no key starts at 0.
            val key = params.key ?: 0
            val limit = getLimit(params, key)
            val offset = getOffset(params, key, Int.MAX_VALUE)
            val rows = loadRows(limit, offset)
            // Example: with offset 40 and limit 20, a full page of 20 gives next key 60, while 7
            // rows ends the list. Offset 0 has no previous page.
            return LoadResult.Page(rows, if(offset > 0) offset else null,
                if(rows.size < limit) null else offset + rows.size)
        }

        /**
         * Example: anchor 50 with initialLoadSize 60 gives 20, centring the reload on the anchor.
         * Any anchor below 30 clamps to 0.
         */
        override fun getRefreshKey(state: PagingState<Int, T>): Int? =
            state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
    }

    /**
     * Runs an INSERT, UPDATE or DELETE and marks the tables it names as changed; returns the number
     * of rows changed.
     */
    fun execute(sql: String, vararg params: Pair<String, Any?>): Int {
        val count = synchronized(connection) {
            prepare(sql, params.toMap()).use { it.executeUpdate() }
        }
        // The notice goes out after the lock is released, even when no row changed. Inside
        // withTransaction it fires before commit, and a rerun on another thread waits on the
        // connection lock until the transaction ends.
        notifyTablesChanged(tablesIn(sql))
        return count
    }

    /**
     * The table's columns and whether each is part of the primary key.
     */
    private fun columnsOf(table: String): List<Pair<String, Boolean>> = synchronized(tableColumns) {
        tableColumns.getOrPut(table) {
            synchronized(connection) {
                connection.createStatement().use { statement ->
                    val resultSet = statement.executeQuery("PRAGMA table_info($table)")
                    // pk is the column's 1-based place in the primary key, or 0 when the column is
                    // not in it. An unknown table yields an empty list, which is cached too.
                    buildList { while(resultSet.next()) add(resultSet.getString("name") to (resultSet.getInt("pk") > 0)) }
                }
            }
        }
    }

    /**
     * Example: com.mineza.lib.db.entities.ClazzAssignment gives ClazzAssignment, so an entity's
     * serial name must end in its table name.
     */
    private fun <T> tableOf(serializer: KSerializer<T>) = serializer.descriptor.serialName.substringAfterLast('.')

    /**
     * Inserts a row given as a JSON object keyed by column; [conflict] is ABORT, IGNORE or REPLACE.
     * Returns the new row's id, or -1 when an IGNORE insert found the row there already.
     */
    fun insertJson(table: String, row: JsonObject, conflict: String = "ABORT"): Long {
        // Only columns present in the JSON are named, so absent ones take the table's defaults.
        // JSON keys that are not columns are dropped.
        val columns = columnsOf(table).map { it.first }.filter { row.containsKey(it) }
        val sql = "INSERT OR $conflict INTO $table (${columns.joinToString()}) " +
            "VALUES (${columns.joinToString { ":$it" }})"
        val id = synchronized(connection) {
            val count = prepare(sql, columns.associateWith { jsonToSql(row[it]) }).use { it.executeUpdate() }
            // last_insert_rowid is read under the same lock as the insert, so no other insert on
            // this connection can come between them.
            if(count == 0) -1L else connection.createStatement().use {
                it.executeQuery("SELECT last_insert_rowid()").getLong(1)
            }
        }
        // The table is notified even when an IGNORE insert wrote nothing.
        notifyTablesChanged(setOf(table))
        return id
    }

    /**
     * Inserts the entity; a new row (its single key column 0) first gets a key from [nextId].
     */
    fun <T> insert(entity: T, serializer: KSerializer<T>, conflict: String = "ABORT"): Long {
        val table = tableOf(serializer)
        val row = JSON.encodeToJsonElement(serializer, entity).jsonObject
        // Only a table with exactly one key column gets a generated key. A key other than 0 is
        // kept as given.
        val key = columnsOf(table).singleOrNull { it.second }?.first
        // A table missing from TABLE_IDS keeps whatever key it is given.
        val tableId = TABLE_IDS.entries.firstOrNull { it.value == table }?.key
        return insertJson(table, if(key != null && tableId != null && row[key]?.jsonPrimitive?.longOrNull == 0L)
            JsonObject(row + (key to JsonPrimitive(nextId(tableId)))) else row, conflict)
    }

    /**
     * The whole list runs in one transaction, so a failure rolls back every row.
     */
    fun <T> insertList(entities: List<T>, serializer: KSerializer<T>, conflict: String = "ABORT"): List<Long> =
        withTransaction { entities.map { insert(it, serializer, conflict) } }

    /**
     * SQLite's REPLACE deletes a row with a clashing key or unique value, then inserts the new
     * one.
     */
    fun <T> upsert(entity: T, serializer: KSerializer<T>): Long = insert(entity, serializer, "REPLACE")

    /**
     * Updates the row with the entity's primary key; returns the number of rows changed.
     */
    fun <T> update(entity: T, serializer: KSerializer<T>): Int {
        val table = tableOf(serializer)
        val row = JSON.encodeToJsonElement(serializer, entity).jsonObject
        val columns = columnsOf(table).filter { row.containsKey(it.first) }
        // Key columns go to WHERE and the rest to SET. When no row matches, the result is 0, not
        // an error.
        val sql = "UPDATE $table SET ${columns.filter { !it.second }.joinToString { "${it.first} = :${it.first}" }} " +
            "WHERE ${columns.filter { it.second }.joinToString(" AND ") { "${it.first} = :${it.first}" }}"
        return execute(sql, *columns.map { it.first to jsonToSql(row[it.first]) }.toTypedArray())
    }

    fun <T> updateList(entities: List<T>, serializer: KSerializer<T>): Int =
        withTransaction { entities.sumOf { update(it, serializer) } }

    fun <R> withTransaction(block: () -> R): R = synchronized(connection) {
        // autoCommit being off means an outer transaction is running on this thread, which holds
        // the lock. The block joins it, and the outer call commits or rolls back.
        if(!connection.autoCommit) return block()
        connection.autoCommit = false
        try {
            block().also { connection.commit() }
        }catch(e: Exception) {
            // Any exception rolls back all the work of the outermost block, nested calls included.
            connection.rollback()
            throw e
        }finally {
            // autoCommit is restored after commit or rollback, so the next call opens a fresh
            // transaction.
            connection.autoCommit = true
        }
    }

    /**
     * Stores replicated rows in the tables their ids name, replacing rows with the same key. Only
     * rows that differ from what is stored are written, so a pull of unchanged rows changes nothing.
     */
    fun storeReplicationEntities(entities: List<DoorReplicationEntity>) {
        val changed = mutableSetOf<String>()
        withTransaction {
            entities.forEach { entity ->
                val table = TABLE_IDS[entity.tableId]
                    ?: throw IllegalArgumentException("Unknown table id ${entity.tableId}")
                // Values are converted as jsonToSql stores them, so they compare with what rowOf
                // reads back.
                val incoming = columnsOf(table).map { it.first }.filter { entity.entityJson.containsKey(it) }
                    .associateWith { jsonToSql(entity.entityJson[it]) }
                val keys = columnsOf(table).filter { it.second }.map { it.first }
                val stored = synchronized(connection) {
                    // A row without its key columns binds NULL, which = never matches, so it is
                    // written as new.
                    prepare("SELECT * FROM $table WHERE ${keys.joinToString(" AND ") { "$it = :$it" }}",
                        keys.associateWith { incoming[it] }).use {
                        val resultSet = it.executeQuery()
                        if(resultSet.next()) rowOf(resultSet) else null
                    }
                }
                // Only columns present in the incoming JSON are compared. A stored column that the
                // JSON omits does not make the row differ.
                if(stored == null || incoming.any { (column, value) -> !sameValue(stored[column], value) }) {
                    // insertJson notifies the table on each write as it happens.
                    insertJson(table, entity.entityJson, "REPLACE")
                    changed += table
                }
            }
        }
        notifyTablesChanged(changed)
    }

    /**
     * Example: a stored 1 and an incoming 1L are equal, as are 1 and 1.0. Anything else compares
     * with equals.
     */
    private fun sameValue(a: Any?, b: Any?): Boolean =
        if(a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    fun close() {
        // Cancels the paging sources' invalidation watchers before the connection closes.
        scope.coroutineContext[kotlinx.coroutines.Job]?.cancel()
        connection.close()
    }

    companion object {

        /**
         * The json that the database, the server and the repository share. A NULL column of a
         * property that can't be null reads as the property's default.
         */
        val JSON = Json {
            // Properties still at their default are written too, so insert and update name every
            // column, key included.
            encodeDefaults = true
            // Rows carry columns the class lacks, such as aliases meant for a composite.
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        /**
         * The table that each replication table id names.
         */
        val TABLE_IDS = mapOf(
            6 to "Clazz", 9 to "Person", 14 to "ClazzLog", 15 to "ClazzLogAttendanceRecord",
            21 to "Schedule", 28 to "HolidayCalendar", 43 to "PersonGroup", 44 to "PersonGroupMember",
            48 to "ScopedGrant", 50 to "PersonPicture", 60 to "StatementEntity", 62 to "VerbEntity",
            64 to "ActivityEntity", 65 to "ClazzEnrolment", 68 to "ActorEntity",
            90 to "CourseAssignmentSubmissionFile", 99 to "Holiday", 125 to "CoursePicture", 126 to "Message",
            132 to "DiscussionPost", 140 to "PeerReviewerAllocation", 189 to "Site", 243 to "CourseGroupMember",
            410 to "LeavingReason", 419 to "ErrorReport", 450 to "CourseTerminology", 512 to "PersonParentJoin",
            520 to "ClazzAssignment", 521 to "ClazzInvite", 522 to "CourseAssignmentSubmission",
            523 to "CourseAssignmentMark", 620 to "VerbLangMapEntry", 678 to "PersonAuth2", 892 to "PersonPasskey",
            3289 to "StateEntity", 4232 to "GroupMemberActorJoin", 6442 to "ActivityLangMapEntry",
            826 to "StudentResult", 400 to "XapiSessionEntity",
            10011 to "SystemPermission", 10012 to "CoursePermission", 10070 to "EnrolmentRequest",
        )
    }
}
