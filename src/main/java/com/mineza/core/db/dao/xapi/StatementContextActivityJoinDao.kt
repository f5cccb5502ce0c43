package com.mineza.core.db.dao.xapi

import com.mineza.lib.db.entities.xapi.StatementContextActivityJoin

/**
 * Data access for the context activities of xAPI statements (StatementContextActivityJoin).
 */
abstract class StatementContextActivityJoinDao {

    abstract suspend fun insertOrIgnoreListAsync(entities: List<StatementContextActivityJoin>)

    /**
     * The statement id is passed as its high and low Long halves, with a context type filter.
     */
    abstract suspend fun findAllByStatementId(
        statementIdHi: Long,
        statementIdLo: Long,
        scajContextType: Int,
    ): List<StatementContextActivityJoin>
}
