/*
 * Each uid gets its own update with the same changeTime; an empty list does nothing.
 */
package com.mineza.core.db.dao

suspend fun SiteTermsDao.deactivateByUids(uidList: List<Long>, changeTime: Long) {
    uidList.forEach {
        updateActiveByUid(it, false, changeTime)
    }
}
