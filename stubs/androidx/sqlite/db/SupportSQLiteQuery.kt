// Stand-in for androidx.sqlite.db.SupportSQLiteQuery, which is not served for the JVM: a raw query,
// its SQL with `?` placeholders and the values bound to them in order.
package androidx.sqlite.db

interface SupportSQLiteQuery {
    val sql: String
    /**
     * The real interface binds through bindTo and argCount, not a list.
     */
    val bindArgs: List<Any?>
}
