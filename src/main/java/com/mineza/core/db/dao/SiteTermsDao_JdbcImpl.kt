/*
 * Sets the active flag and change time of one SiteTerms row by uid in a single UPDATE; an unknown
 * uid changes nothing.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase

class SiteTermsDao_JdbcImpl(private val _db: MinezaDatabase) : SiteTermsDao() {

    override suspend fun updateActiveByUid(uid: Long, active: Boolean, changeTime: Long) {
        _db.execute("UPDATE SiteTerms SET sTermsActive = :active, sTermsLct = :changeTime WHERE sTermsUid = :uid",
            "active" to active, "changeTime" to changeTime, "uid" to uid)
    }
}
