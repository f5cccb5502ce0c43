/*
 * Wraps a SiteDao so reads pass straight through while writes are stamped first. Insert and
 * replace give a Site whose siteUid is 0 a new key from the root database's primary key manager
 * for table 189. Every write sets siteLct to the current time, and the wrapped DAO then runs the
 * write.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase

import com.mineza.door.ext.doorPrimaryKeyManager
import com.mineza.door.ext.rootDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.Site

import kotlinx.coroutines.flow.Flow

class SiteDao_DoorWrapper(
    private val _db: RoomDatabase, 
    private val _dao: SiteDao
): SiteDao() {

    override fun getSite(): Site? {
        return _dao.getSite()
    }

    override suspend fun getSiteAsync(): Site? {
        return _dao.getSiteAsync()
    }

    override suspend fun getSiteAuthSaltAsync(): String? {
        return _dao.getSiteAuthSaltAsync()
    }

    override fun getSiteAsFlow(): Flow<Site?> {
        return _dao.getSiteAsFlow()
    }

    /**
     * Returns the caller's siteUid, or the newly assigned one when it was 0; the passed Site is
     * changed in place.
     */
    override suspend fun replaceAsync(site: Site): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        // 189 is the table id of Site
        if(site.siteUid == 0L)
            site.siteUid = _pkManager.nextIdAsync(189)
        site.siteLct = systemTimeInMillis()
        _dao.replaceAsync(site)
        return site.siteUid
    }

    /**
     * Blocking form of insertAsync, using nextId instead of nextIdAsync.
     */
    override fun insert(site: Site): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(site.siteUid == 0L)
            site.siteUid = _pkManager.nextId(189)
        site.siteLct = systemTimeInMillis()
        _dao.insert(site)
        return site.siteUid
    }

    override suspend fun insertAsync(site: Site): Long {
        val _pkManager = _db.rootDatabase.doorPrimaryKeyManager
        if(site.siteUid == 0L)
            site.siteUid = _pkManager.nextIdAsync(189)
        site.siteLct = systemTimeInMillis()
        _dao.insertAsync(site)
        return site.siteUid
    }

    /**
     * Only siteLct is refreshed; siteUid is kept as given.
     */
    override suspend fun updateAsync(workspace: Site) {
        workspace.siteLct = systemTimeInMillis()
        _dao.updateAsync(workspace)
    }


}
