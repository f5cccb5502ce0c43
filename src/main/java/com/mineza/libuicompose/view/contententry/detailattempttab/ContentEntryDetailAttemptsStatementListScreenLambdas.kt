/*
 * Holds the bodies of the statement screen's fixed pieces as private composable lambdas: the
 * heading, the empty-list message, the All verbs label and the two status icons. Five small
 * classes, each with one shared INSTANCE, expose these pieces as plain function types that take an
 * explicit Composer and changed flags. Each of them runs its lambda through invokeWith.
 */
package com.mineza.libuicompose.view.contententry.detailattempttab

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * The content of the screen's fixed parts, which the ComposableSingletons object of the screen wraps
 * under the same names. Each class below hands its call on to one composable lambda here.
 */

private val statementsHeading: @Composable () -> Unit = {
    Text("Statements", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
}

private val noStatementsItem: @Composable () -> Unit = {
    Text("No statements in this attempt", modifier = Modifier.padding(16.dp))
}

private val allVerbsLabel: @Composable () -> Unit = {
    Text("All verbs")
}

/**
 * The completed icon is a 24 dp circle in the theme's tertiary colour; the incomplete one below is
 * a 24 dp rounded square in the outline colour, so the two differ in shape as well as colour.
 */
private val completedIcon: @Composable () -> Unit = {
    Box(Modifier.size(24.dp).background(MaterialTheme.colorScheme.tertiary, CircleShape))
}

private val incompleteIcon: @Composable () -> Unit = {
    Box(Modifier.size(24.dp).background(MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp)))
}

/**
 * Runs a composable lambda as a function of a Composer and changed flags, which is how the classes
 * below call it with the composer they were given; the warning is suppressed because of the
 * unchecked cast.
 */
@Suppress("UNCHECKED_CAST")
private fun (@Composable () -> Unit).invokeWith(composer: Composer, changed: Int) =
    (this as (Composer, Int) -> Unit)(composer, changed)

@Suppress("ClassName")
class `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$1` : (Composer, Int) -> Unit {
    // Passes the caller's composer and changed flags straight through.
    override fun invoke(composer: Composer, changed: Int) = statementsHeading.invokeWith(composer, changed)

    companion object {
        // A single shared instance, created when the class is first loaded.
        val INSTANCE = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$1`()
    }
}

@Suppress("ClassName")
class `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$2` : (androidx.compose.foundation.lazy.LazyItemScope, Composer, Int) -> Unit {
    /**
     * Has the shape of a lazy list item: it ignores the item scope and passes 0 as the changed
     * flags instead of the caller's value.
     */
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, composer: Composer, changed: Int) =
        noStatementsItem.invokeWith(composer, 0)

    companion object {
        val INSTANCE = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$2`()
    }
}

@Suppress("ClassName")
class `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$3` : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = allVerbsLabel.invokeWith(composer, changed)

    companion object {
        val INSTANCE = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$3`()
    }
}

@Suppress("ClassName")
class `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$4` : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = completedIcon.invokeWith(composer, changed)

    companion object {
        val INSTANCE = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$4`()
    }
}

@Suppress("ClassName")
class `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$5` : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = incompleteIcon.invokeWith(composer, changed)

    companion object {
        val INSTANCE = `ComposableSingletons$ContentEntryDetailAttemptsStatementListScreenKt$5`()
    }
}
