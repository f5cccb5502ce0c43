/*
 * Declares the reads and writes of the Site row in blocking, suspending and Flow forms,
 * implemented by SiteDao_JdbcImpl.
 */
package com.mineza.core.db.dao

import com.mineza.lib.db.entities.Site
import kotlinx.coroutines.flow.Flow

/**
 * Data access for the site (Site) row and its settings.
 */
abstract class SiteDao {

    /**
     * Nullable, because the table may hold no site row yet.
     */
    abstract fun getSite(): Site?

    abstract suspend fun getSiteAsync(): Site?

    abstract suspend fun getSiteAuthSaltAsync(): String?

    abstract fun getSiteAsFlow(): Flow<Site?>

    abstract suspend fun replaceAsync(site: Site): Long

    abstract fun insert(site: Site): Long

    abstract suspend fun insertAsync(site: Site): Long

    abstract suspend fun updateAsync(workspace: Site)
}
