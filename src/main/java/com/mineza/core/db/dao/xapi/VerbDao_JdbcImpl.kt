/*
 * Implements VerbDao with single SQL statements run through _db on the VerbEntity table.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.VerbEntity

class VerbDao_JdbcImpl(private val _db: MinezaDatabase) : VerbDao() {

    override suspend fun insertOrIgnoreAsync(entities: List<VerbEntity>) {
        // Uses the IGNORE conflict mode, so a verb whose key already exists is not replaced.
        _db.insertList(entities, VerbEntity.serializer(), "IGNORE")
    }

    /**
     * Matches on verbUid; when no row has that uid, the result is null.
     */
    override suspend fun findByUid(uid: Long): VerbEntity? =
        _db.queryOne("SELECT * FROM VerbEntity WHERE verbUid = :uid", VerbEntity.serializer(), "uid" to uid)

    /**
     * Matches the verbUrlId column exactly. If several rows share that URL, queryOne returns just
     * one of them.
     */
    override suspend fun findByVerbUrl(verbUrl: String): VerbEntity? =
        _db.queryOne("SELECT * FROM VerbEntity WHERE verbUrlId = :verbUrl", VerbEntity.serializer(), "verbUrl" to verbUrl)
}
