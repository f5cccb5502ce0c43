/*
 * Writes ScopedGrant rows, one at a time or as a list, by handing them with
 * ScopedGrant.serializer() to the MinezaDatabase; there are no reads.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ScopedGrant

class ScopedGrantDao_JdbcImpl(private val _db: MinezaDatabase) : ScopedGrantDao() {

    override suspend fun insertAsync(scopedGrant: ScopedGrant): Long = _db.insert(scopedGrant, ScopedGrant.serializer())

    override suspend fun insertListAsync(scopedGrantList: List<ScopedGrant>) {
        _db.insertList(scopedGrantList, ScopedGrant.serializer())
    }
}
