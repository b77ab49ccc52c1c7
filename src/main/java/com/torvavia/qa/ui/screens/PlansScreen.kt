/*
 * Renders the test-plan list screen, which switches between active and completed plans, shows a
 * count for each, and lets the user reopen a plan after confirming. PlansScreen keeps its state in
 * remembered MutableState holders. It passes those holders to reloadPlansScreen and to each row,
 * so a reload started on the screen's coroutine scope writes plans and counts straight back into
 * the UI. Switching category sets the list to null, which shows Loading until the fetch finishes.
 * Catalog app names are fetched once per composition and registered for lookup.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.Loading

import kotlinx.coroutines.launch

/** Known platform keys. */
val QA_PLATFORMS = listOf("web", "android", "wpf", "qt")
/**
 * Gives the keys in QA_PLATFORMS an emoji label; any other key is returned unchanged, so "ios"
 * stays "ios".
 */
fun platformLabel(key: String) = when (key) {
    "android" -> "🤖 Android"
    "web" -> "🌐 Web"
    "qt" -> "🧩 Qt"
    "wpf" -> "🪟 Windows WPF"
    else -> key
}

/** Short platform label (e.g. "🪟 WPF"). */
fun platformShort(key: String) = if (key == "wpf") "🪟 WPF" else platformLabel(key)

/// Test Plans list: Active vs Completed split with counts, a new-plan button
/// (admin), and a confirmation dialog for reopening a plan.
@Composable
fun PlansScreen(me: com.torvavia.qa.data.WhoAmI, onOpen: (Int) -> Unit, onNew: () -> Unit) {
    // The holders themselves are kept, not only delegated vars, because reloadPlansScreen and
    // PlansItemContent need the MutableState objects to write into.
    val plansState = remember { mutableStateOf<List<com.torvavia.qa.data.Plan>?>(null) }
    var plans by plansState
    val categoryState = remember { mutableStateOf("active") } // "active" | "completed"
    var category by categoryState
    val activeCountState = remember { mutableStateOf(0) }
    val activeCount by activeCountState
    val completedCountState = remember { mutableStateOf(0) }
    val completedCount by completedCountState
    val confirmReopenState = remember { mutableStateOf<com.torvavia.qa.data.Plan?>(null) }
    var confirmReopen by confirmReopenState
    val appNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var appNames by appNamesState
    val scope = rememberCoroutineScope()

    // Each call reads categoryState when its coroutine runs, so it fetches whichever tab is
    // selected at that moment.
    fun reload() = reloadPlansScreen(scope, categoryState, plansState, activeCountState, completedCountState)

    // Keyed on category, so the first composition and every tab switch clear the list and fetch
    // that category.
    LaunchedEffect(category) { plans = null; reload() }
    LaunchedEffect(Unit) {
        // An exception or a missing body gives an empty list, leaving the names map empty while
        // the screen still works.
        val apps = try { com.torvavia.qa.data.Net.api.catalog().body()?.groups?.flatMap { it.apps } ?: emptyList<com.torvavia.qa.data.CatApp>() } catch (_: Throwable) { emptyList() }
        apps.forEach { registerAppName(it.id, it.name) }
        appNames = apps.associate { it.id to it.name }
    }

    // A non-null confirmReopen both opens the dialog and names the plan; confirm, cancel and
    // dismiss all set it back to null.
    confirmReopen?.let { p ->
        AlertDialog(onDismissRequest = { confirmReopen = null }, confirmButton = {
            TextButton(onClick = {
                confirmReopen = null
                scope.launch { reopenPlan(p, scope) { category = "active" }; reload() }
            }) { confirmLabel() }
        }, dismissButton = { TextButton(onClick = { confirmReopen = null }) { cancelLabel() } }, title = { reopenTitle() },
            text = { Text("\"${p.title}\" moves back to Active as in-progress; the closed stamp is cleared and all run history is kept.") })
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Test Plans", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (me.isAdmin) Button(onClick = onNew) { newPlanLabel() }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The counts come from the last reload, so both chips show totals whichever tab is
            // selected.
            FilterChip(selected = category == "active", onClick = { if (category != "active") category = "active" }, label = { Text("Active ($activeCount)") })
            FilterChip(selected = category == "completed", onClick = { if (category != "completed") category = "completed" }, label = { Text("Completed ($completedCount)") })
        }
        Spacer(Modifier.height(8.dp))
        val list = plans
        // A null list means a fetch is in flight; return leaves the Column content early, so the
        // list is not drawn.
        if (list == null) { Loading(); return }
        if (list.isEmpty()) {
            // The message depends on the tab, because an empty Completed list is normal before any
            // plan is closed.
            Text(if (category == "completed") "Nothing completed yet. A plan moves here once every test case is approved and it is closed."
                 else "No test plans yet.", color = com.torvavia.qa.ui.theme.QaColors.muted)
            return
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every row gets the same state holders, so a row can open, reload or request a reopen
            // against the screen's state.
            items(list.size) { i ->
                with(PlansItemContent(list, me, onOpen, scope, appNamesState, categoryState, plansState, activeCountState, completedCountState, confirmReopenState)) { Content(i) }
            }
            item { listFooter() }
        }
    }
}

@Composable private fun RowScope.confirmLabel() = PlansScreenLabels.reopenTextButton(this)
@Composable private fun RowScope.cancelLabel() = PlansScreenLabels.cancelTextButton(this)
@Composable private fun reopenTitle() = PlansScreenLabels.reopenPlanText()
@Composable private fun RowScope.newPlanLabel() = PlansScreenLabels.newButton(this)
@Composable private fun LazyItemScope.listFooter() = PlansScreenLabels.spacerItem(this)

/** Reopens [p] on the server (a failure is ignored), then runs [onDone]. */
private suspend fun reopenPlan(p: com.torvavia.qa.data.Plan, scope: kotlinx.coroutines.CoroutineScope, onDone: () -> Unit) {
    // runCatching drops network and HTTP failures, and onDone still runs, so the view moves to
    // Active even if the server refused.
    runCatching { Net.api.planReopen(p.id, kotlinx.serialization.json.buildJsonObject { }) }
    onDone()
}

/** Loads the plans of the current category, with the active and completed counts. */
fun reloadPlansScreen(
    scope: kotlinx.coroutines.CoroutineScope,
    categoryState: MutableState<String>,
    plansState: MutableState<List<com.torvavia.qa.data.Plan>?>,
    activeCountState: MutableState<Int>,
    completedCountState: MutableState<Int>,
) {
    val category by categoryState
    var plans by plansState
    var activeCount by activeCountState
    var completedCount by completedCountState
        // Nothing is awaited: the function returns at once and the results land later through the
        // state holders.
        scope.launch {
            // Any exception becomes null, which gives an empty list and zero counts rather than an
            // error state.
            val resp = try { Net.api.plans(category).body() } catch (_: Throwable) { null }
            plans = resp?.plans ?: emptyList()
            activeCount = resp?.active_count ?: 0
            completedCount = resp?.completed_count ?: 0
            // No counts from the server: derive them from the returned plans.
            if (resp != null && resp.active_count == 0 && resp.completed_count == 0 && !resp.plans.isNullOrEmpty()) {
                val all = resp.plans
                // Counted from the plans of the fetched category only. For example, plans
                // {completed=false, status "open"} and {completed=true} give activeCount 1 and
                // completedCount 1.
                activeCount = all.count { !it.completed && it.status != "done" }
                completedCount = all.count { it.completed || it.status == "done" }
            }
        }
}
