/*
 * Holds five composable lambda instances in one singleton, each built once by
 * composableLambdaInstance from a fixed key, a false tracking flag and a lambda object's INSTANCE,
 * so the screen reuses them rather than creating new ones on each composition.
 */
package com.mineza.libuicompose.view.contententry.detailattempttab

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the attempts statement list screen.
 */
@Suppress("ClassName")
object `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt` {

    /**
     * Unchecked cast to a Composer-plus-changed-flags function type; it only succeeds because the
     * instance also implements that arity.
     */
    @Suppress("UNCHECKED_CAST")
    internal var statementsHeading: (Composer, Int) -> Unit = composableLambdaInstance(-2120252787,
        false, `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$1`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * Wraps the instance in a forwarding three-argument lambda instead of casting, giving it the
     * LazyItemScope receiver shape lazy list items expect.
     */
    @Suppress("UNCHECKED_CAST")
    internal var noStatementsItem: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(-591864944,
        false, `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$2`.INSTANCE).let { lambda -> { scope: LazyItemScope, composer: Composer, changed: Int -> lambda(scope, composer, changed); Unit } }

    /**
     * Uses the same cast pattern; each field has its own key.
     */
    @Suppress("UNCHECKED_CAST")
    internal var allVerbsLabel: (Composer, Int) -> Unit = composableLambdaInstance(232922819,
        false, `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$3`.INSTANCE) as (Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal var completedIcon: (Composer, Int) -> Unit = composableLambdaInstance(-901799089,
        false, `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$4`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * A key shared with another field would make those instances indistinguishable.
     */
    @Suppress("UNCHECKED_CAST")
    internal var incompleteIcon: (Composer, Int) -> Unit = composableLambdaInstance(839347638,
        false, `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$5`.INSTANCE) as (Composer, Int) -> Unit
}
