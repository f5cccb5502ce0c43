/*
 * Shows the xAPI statements of one attempt as a list under a row of verb filter chips. The
 * stateful overload keeps the verbs the user switched off and watches the session's distinct verbs
 * as a Flow. It reloads the statements through a loop that drains every page of a PagingSource and
 * then waits for that source to be invalidated. It hands plain lists and callbacks to the
 * stateless overload, which only lays them out; the fixed pieces it draws are read from the
 * ComposableSingletons object, as the note below explains.
 */
package com.mineza.libuicompose.view.contententry.detailattempttab

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.PagingSource
import com.mineza.core.db.dao.xapi.StatementDao
import com.mineza.lib.db.composites.xapi.StatementEntityAndVerb
import com.mineza.lib.db.composites.xapi.VerbEntityAndName
import com.mineza.lib.db.entities.xapi.StatementEntity
import kotlinx.coroutines.CompletableDeferred
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/*
 * No composable lambda in this file may capture nothing: the Compose compiler would put such a
 * lambda in a ComposableSingletons class of the same name as the given one. The fixed parts come
 * from that given object instead.
 */

/**
 * The statements of one attempt: a person's session (registration) on a content entry, with the
 * session's verbs as a filter. Reloads when the statements that it reads change.
 */
@Composable
fun ContentEntryDetailAttemptsStatementListScreen(
    statementDao: StatementDao,
    registrationHi: Long,
    registrationLo: Long,
    personUid: Long,
    contentEntryUid: Long,
) {
    // Keyed on the DAO and all four query inputs, so a new verb Flow is made only when one of them
    // changes; collectAsState starts from an empty list, so no verb chips appear until the Flow
    // first emits.
    val verbs by remember(statementDao, registrationHi, registrationLo, personUid, contentEntryUid) {
        statementDao.getUniqueVerbsForSession(registrationHi, registrationLo, personUid, contentEntryUid)
    }.collectAsState(emptyList())
    // Holds the verbs switched off rather than those switched on, so an empty list means every
    // verb is shown and a verb that first appears later starts out selected. It is remembered
    // without keys, so it outlives a change of the other inputs.
    var deselectedVerbUids by remember { mutableStateOf(emptyList<Long>()) }
    // produceState restarts its producer whenever any key changes, deselectedVerbUids included, so
    // each chip toggle cancels the running loop and starts a new query; the list shown starts
    // empty and afterwards keeps the previous result until the new load finishes.
    val statements by produceState(emptyList<StatementEntityAndVerb>(), statementDao, registrationHi,
        registrationLo, personUid, contentEntryUid, deselectedVerbUids) {
        // Each pass makes a new PagingSource, because a Paging source cannot be loaded again once
        // it is invalidated; the loop ends only when the coroutine is cancelled by a key change or
        // by leaving the composition.
        while(true) {
            // The deselected verb uids go to the query itself rather than being filtered out of
            // the result here.
            val source = statementDao.findStatementsBySession(registrationHi, registrationLo, personUid,
                personUid, contentEntryUid, "", 0, deselectedVerbUids)
            // The callback is registered before any page is loaded, so an invalidation that
            // arrives mid-load still completes the deferred and causes one more pass; later
            // invalidations of the same source find it already complete and change nothing.
            val invalidated = CompletableDeferred<Unit>()
            source.registerInvalidatedCallback { invalidated.complete(Unit) }
            // Replaces the whole list at once after every page has loaded, so the screen never
            // shows a partial set from this pass.
            value = source.loadAllPages()
            // Suspends until this source is invalidated, then loops back to query again.
            invalidated.await()
        }
    }
    // Toggling flips one uid in or out of the deselected list: with [5], tapping verb 5 gives []
    // and tapping verb 7 gives [5, 7]. Select all just clears the list. Each new list is a new key
    // for the produceState above.
    ContentEntryDetailAttemptsStatementListScreen(statements, verbs, deselectedVerbUids,
        onToggleVerb = { verbUid ->
            deselectedVerbUids = if(verbUid in deselectedVerbUids) deselectedVerbUids - verbUid else deselectedVerbUids + verbUid
        },
        onSelectAllVerbs = { deselectedVerbUids = emptyList() })
}

/**
 * Loads page after page until the source has no more; stops at a page that fails to load.
 */
private suspend fun <T : Any> PagingSource<Int, T>.loadAllPages(pageSize: Int = 50): List<T> {
    val items = mutableListOf<T>()
    var key: Int? = null
    do {
        // The first load is a Refresh with a null key, and each later one is an Append with the
        // previous page's nextKey, all without placeholders. With pageSize 50 and 120 rows, and a
        // source that gives a null nextKey after its last page, three loads return 50, 50 and 20
        // items and the loop ends.
        val params: PagingSource.LoadParams<Int> = if(key == null) PagingSource.LoadParams.Refresh(null, pageSize, false)
            else PagingSource.LoadParams.Append(key, pageSize, false)
        // An Error or Invalid result is not a Page, so the as? cast gives null and the loop
        // breaks, returning the pages gathered before it.
        val page = load(params) as? PagingSource.LoadResult.Page ?: break
        items += page.data
        key = page.nextKey
    }while(key != null)
    return items
}

/**
 * Lays out the given lists and holds no state of its own except the chip row's scroll position and
 * the remembered formatter; every change goes back out through onToggleVerb and onSelectAllVerbs.
 */
@Composable
fun ContentEntryDetailAttemptsStatementListScreen(
    statements: List<StatementEntityAndVerb>,
    verbs: List<VerbEntityAndName>,
    deselectedVerbUids: List<Long>,
    onToggleVerb: (Long) -> Unit,
    onSelectAllVerbs: () -> Unit,
) {
    // Reads the five fixed composables from the ComposableSingletons object and calls them below
    // with currentComposer and 0 as the changed flags, instead of declaring them as lambdas in
    // this file.
    val heading = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt`.statementsHeading
    val emptyItem = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt`.noStatementsItem
    val allVerbsLabel = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt`.allVerbsLabel
    val completedIcon = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt`.completedIcon
    val incompleteIcon = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt`.incompleteIcon
    // Remembered so the formatter is not rebuilt on each recomposition; it formats to the minute
    // in the JVM's default time zone as read when it was first remembered.
    val timeFormat = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()) }

    // Rows in order: heading, the chip row, then either the empty message or one row per
    // statement.
    LazyColumn(Modifier.fillMaxSize()) {
        item { heading(currentComposer, 0) }
        item {
            // The chips scroll sideways instead of wrapping, so any number of verbs fits in one
            // row.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All verbs shows as selected only when nothing is deselected; tapping it clears
                // the deselections and never switches every verb off.
                FilterChip(selected = deselectedVerbUids.isEmpty(), onClick = onSelectAllVerbs,
                    label = { allVerbsLabel(currentComposer, 0) })
                // One chip per verb the session used; the label falls back from the localised name
                // to the verb's URL id, and to an empty string when both are null.
                verbs.forEach { verb ->
                    FilterChip(selected = verb.verbEntity.verbUid !in deselectedVerbUids,
                        onClick = { onToggleVerb(verb.verbEntity.verbUid) },
                        label = { Text(verb.verbName?.vlmeEntryString ?: verb.verbEntity.verbUrlId ?: "") })
                }
            }
        }
        // Also true while the first load is still running, since the statement state starts as an
        // empty list, so the empty message shows until data arrives.
        if(statements.isEmpty()) {
            // The empty item takes the lazy item scope as its first argument, unlike the other
            // four fixed pieces, which take only the composer and flags.
            item { emptyItem(this, currentComposer, 0) }
        }
        // Only resultCompletion == true picks the completed icon; false and null both show the
        // incomplete one. The headline uses the same name fallback as the chips, and the time is
        // the statement's timestamp read as epoch milliseconds.
        items(statements) { statement ->
            val entity = statement.statementEntity
            ListItem(
                leadingContent = {
                    (if(entity.resultCompletion == true) completedIcon else incompleteIcon)(currentComposer, 0)
                },
                headlineContent = {
                    Text(statement.verbDisplay?.vlmeEntryString ?: statement.verb?.verbUrlId ?: "")
                },
                supportingContent = { Text(entity.resultText()) },
                trailingContent = { Text(timeFormat.format(Instant.ofEpochMilli(entity.timestamp))) },
            )
        }
    }
}

/**
 * Joins only the result parts that are present. With completion true, success 1, scaled score
 * 0.856 and progress 40 the text is "Completed, Passed, Score 85%, Progress 40%": the score is
 * scaled to a percentage and truncated by toInt, and any success value of 0 or below reads as
 * Failed. With all four null the list is empty and the text is "No result".
 */
private fun StatementEntity.resultText(): String = listOfNotNull(
    resultCompletion?.let { if(it) "Completed" else "Not completed" },
    resultSuccess?.let { if(it > 0) "Passed" else "Failed" },
    resultScoreScaled?.let { "Score ${(it * 100).toInt()}%" },
    resultProgress?.let { "Progress $it%" },
).joinToString(", ").ifEmpty { "No result" }
