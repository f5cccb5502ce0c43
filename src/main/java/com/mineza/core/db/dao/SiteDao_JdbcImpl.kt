/*
 * Treats the Site row with the lowest siteUid as the site. getSite, getSiteAuthSaltAsync and
 * getSiteAsFlow all select only that one row, so extra rows are ignored and an empty table yields
 * null. Writes go through _db.upsert, insert or update with Site.serializer().
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.Site
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class SiteDao_JdbcImpl(private val _db: MinezaDatabase) : SiteDao() {

    override fun getSite(): Site? =
        _db.queryOne("SELECT * FROM Site ORDER BY siteUid LIMIT 1", Site.serializer())

    override suspend fun getSiteAsync(): Site? = getSite()

    /**
     * Reads only the salt column. Its nullable serializer lets the result be null both with no row
     * and with a null salt.
     */
    override suspend fun getSiteAuthSaltAsync(): String? =
        _db.queryOne("SELECT siteAuthSalt FROM Site ORDER BY siteUid LIMIT 1", String.serializer().nullable)

    override fun getSiteAsFlow(): Flow<Site?> =
        _db.queryOneFlow("SELECT * FROM Site ORDER BY siteUid LIMIT 1", Site.serializer())

    override suspend fun replaceAsync(site: Site): Long = _db.upsert(site, Site.serializer())

    override fun insert(site: Site): Long = _db.insert(site, Site.serializer())

    override suspend fun insertAsync(site: Site): Long = _db.insert(site, Site.serializer())

    override suspend fun updateAsync(workspace: Site) {
        _db.update(workspace, Site.serializer())
    }
}
