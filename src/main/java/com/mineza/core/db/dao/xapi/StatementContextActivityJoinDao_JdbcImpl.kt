/*
 * Stores the links from a statement to its context activities with the "IGNORE" option. It reads
 * back those of one statement and one scajContextType, matching the statement id by its hi and lo
 * halves together.
 */
package com.mineza.core.db.dao.xapi

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.xapi.StatementContextActivityJoin

class StatementContextActivityJoinDao_JdbcImpl(private val _db: MinezaDatabase) : StatementContextActivityJoinDao() {

    override suspend fun insertOrIgnoreListAsync(entities: List<StatementContextActivityJoin>) {
        _db.insertList(entities, StatementContextActivityJoin.serializer(), "IGNORE")
    }

    /**
     * Both id halves must match; links of the same statement with another scajContextType are not
     * returned.
     */
    override suspend fun findAllByStatementId(
        statementIdHi: Long,
        statementIdLo: Long,
        scajContextType: Int,
    ): List<StatementContextActivityJoin> =
        _db.query("""
            SELECT * FROM StatementContextActivityJoin
             WHERE scajFromStatementIdHi = :statementIdHi AND scajFromStatementIdLo = :statementIdLo
               AND scajContextType = :scajContextType""",
            StatementContextActivityJoin.serializer(), "statementIdHi" to statementIdHi,
            "statementIdLo" to statementIdLo, "scajContextType" to scajContextType)
}
