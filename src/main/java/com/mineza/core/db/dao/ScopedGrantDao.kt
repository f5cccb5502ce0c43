package com.mineza.core.db.dao

import com.mineza.lib.db.entities.ScopedGrant

/**
 * Data access for scoped permission grants (ScopedGrant).
 */
abstract class ScopedGrantDao {

    abstract suspend fun insertAsync(scopedGrant: ScopedGrant): Long

    /**
     * Rows are stored as given; keys come from the wrapper.
     */
    abstract suspend fun insertListAsync(scopedGrantList: List<ScopedGrant>)
}
