package com.mineza.core.db.dao


/**
 * Data access for the site's terms of use (SiteTerms).
 */
abstract class SiteTermsDao {

    /**
     * Sets the active flag and last-change time of the SiteTerms row with that uid.
     */
    abstract suspend fun updateActiveByUid(uid: Long, active: Boolean, changeTime: Long)
}
