/*
 * Shows a filterable list of issues fetched from the server and lets the user open one or start a
 * new report. The remembered filter strings feed reload(), which asks Net.api.issuesFiltered for
 * matching issues and swaps the list in, showing a spinner while the request runs. On first
 * composition the app catalog is loaded and each app's name is registered before the first reload.
 * The dropdowns reload as soon as a value is picked, but the tag is only sent when Apply is
 * pressed.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

/**
 * Ordered options for the severity dropdown, with each value used as its own label; IssueRow
 * colours these same strings.
 */
internal val ISSUE_SEVERITIES = listOf("critical", "high", "medium", "low")

/** The Bugs tab: defects filtered by status, app, severity and tag; "+" reports a new one. */
@Composable
fun IssuesScreen(me: WhoAmI, onOpen: (Int) -> Unit, onNew: () -> Unit) {
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var issues by remember { mutableStateOf<List<Issue>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // An empty string is the starting value and matches the "All …" or "Any …" option of its
    // dropdown.
    var status by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var severity by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Reads the filter states when the request runs, so callbacks that set a filter first and then
    // call reload() send the new value.
    fun reload() {
        loading = true
        scope.launch {
            // An exception or a null body becomes an empty list, so a failed fetch shows "0
            // bug(s)" rather than an error.
            issues = runCatching {
                Net.api.issuesFiltered(status, appId, severity, tag.trim()).body()?.issues
            }.getOrNull() ?: emptyList()
            loading = false
        }
    }

    // Keyed on Unit, so the catalog loads once per time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        apps = runCatching { Net.api.catalog().body()?.groups?.flatMap { it.apps } }
            .getOrNull() ?: emptyList()
        // Names are registered before the first reload, which runs only after the catalog request
        // has finished.
        apps.forEach { registerAppName(it.id, it.name) }
        reload()
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Bugs", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Button(onClick = onNew) { Text("+") }
        }
        Spacer(Modifier.height(8.dp))
        // Each dropdown pick reloads at once; the tag is applied with Apply.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            FilterMenu(
                label = "Status",
                current = status.ifEmpty { "All statuses" },
                options = listOf("" to "All statuses") + ISSUE_STATUSES.map { it to it },
                modifier = Modifier.weight(1f),
            ) { status = it; reload() }
            // The App option values are app ids; appName turns the chosen id back into text for
            // the label.
            FilterMenu(
                label = "App",
                current = if (appId.isEmpty()) "All apps" else appName(appId),
                options = listOf("" to "All apps") + apps.map { it.id to it.name },
                modifier = Modifier.weight(1f),
            ) { appId = it; reload() }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            FilterMenu(
                label = "Severity",
                current = severity.ifEmpty { "Any severity" },
                options = listOf("" to "Any severity") + ISSUE_SEVERITIES.map { it to it },
                modifier = Modifier.weight(1f),
            ) { severity = it; reload() }
            // Typing only updates tag, and no reload runs here; reload() trims it, so "  ui " is
            // sent as "ui".
            OutlinedTextField(tag, { tag = it }, Modifier.weight(1f), label = { Text("Tag") }, singleLine = true)
        }
        Spacer(Modifier.height(6.dp))
        // Re-sends all four filters, not just the tag.
        Button({ reload() }, Modifier.fillMaxWidth()) { Text("Apply") }
        Spacer(Modifier.height(8.dp))

        // The spinner replaces the whole list, count line included, until the request ends.
        if (loading) Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) { CircularProgressIndicator() }
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text("${issues.size} bug(s)", color = QaColors.muted, fontSize = 12.sp) }
            items(issues) { iss -> IssueRow(iss, me, onOpen) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun IssueRow(iss: Issue, me: WhoAmI, onOpen: (Int) -> Unit) {
    QaCard(Modifier.clickable { onOpen(iss.id) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // "critical" and "high" map to "fail", "medium" to "warn", and "low" or any other
            // string to "skip".
            Pill(iss.severity, when (iss.severity) { "critical", "high" -> "fail"; "medium" -> "warn"; else -> "skip" })
            // Only "open" and "in_progress" get "warn"; any other status, including an unknown
            // one, gets "pass".
            Pill(iss.status, if (iss.status == "open" || iss.status == "in_progress") "warn" else "pass")
        }
        Text("#${iss.id} ${iss.title}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp))
        Text("${appName(iss.app)} · ${iss.platform} · ${iss.reporter}", color = QaColors.muted, fontSize = 11.sp)
        // The assignee line is shown only to admins, and only when an assignee is set.
        if (me.isAdmin && iss.assignee.isNotEmpty()) Text("→ ${iss.assignee}", color = QaColors.muted, fontSize = 11.sp)
    }
}
