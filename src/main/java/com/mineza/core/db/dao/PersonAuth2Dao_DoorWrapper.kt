/*
 * Wraps a PersonAuth2Dao so that each insert first stamps every PersonAuth2's pauthLct with the
 * current system time and then delegates to the wrapped dao, while all lookups pass straight
 * through unchanged.
 */
package com.mineza.core.db.dao

import androidx.room.RoomDatabase
import com.mineza.door.util.systemTimeInMillis
import com.mineza.lib.db.entities.PersonAuth2
import kotlinx.coroutines.flow.Flow

class PersonAuth2Dao_DoorWrapper(private val _db: RoomDatabase, private val _dao: PersonAuth2Dao) : PersonAuth2Dao(){

    suspend override fun insertListAsync(auths: List<PersonAuth2>): Unit  {
        // Each item gets its own clock read, so items in one batch may carry slightly different
        // timestamps before the single batched insert.
        auths.forEach{ it.pauthLct = systemTimeInMillis()}
        _dao.insertListAsync(auths)
    }

    suspend override fun insertAsync(auth: PersonAuth2): Long  {
        auth.pauthLct = systemTimeInMillis()
        return _dao.insertAsync(auth)
    }

    suspend override fun findByPersonUid(personUid: Long): PersonAuth2?  {
        return _dao.findByPersonUid(personUid)
    }

    override fun findByPersonUidFlow(personUid: Long): Flow<PersonAuth2?>  {
        return _dao.findByPersonUidFlow(personUid)
    }

    suspend override fun findByUsername(username: String?): PersonAuth2?  {
        return _dao.findByUsername(username)
    }

    override fun findByUsernames(username: String): Flow<PersonAuth2?>  {
        return _dao.findByUsernames(username)
    }


}
