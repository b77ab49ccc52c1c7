/*
 * Shows one issue's detail page in Compose and sends its edits through Net.api. IssueDetailScreen
 * keeps each piece of screen data in a remembered MutableState and hands those holders, with its
 * coroutine scope, to the top-level reload and loadLinks functions, which fill them
 * asynchronously. When the screen first composes for an issue id, a launched effect loads the
 * issue, its custom values and fields, and its links, and for admins the tester list too. Status,
 * triage and assignee edits go through patch, which saves and then reloads. Pushes, links, fix
 * approval and tracing go to helpers that get the same state holders.
 */
package com.torvavia.qa.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.DefectLink
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Tester
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.evidenceUrl
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Used for both the admin and the non-admin status menus, with each value serving as its own
 * label.
 */
internal val ISSUE_STATUSES = listOf("open", "in_progress", "fixed", "verified", "closed", "wontfix")
/**
 * Options for the admin triage menu only.
 */
private val TRIAGE = listOf("new", "triaged", "accepted", "duplicate", "needs-info")

/** Issue detail: evidence, custom field values, external defect links, the admin
 *  workflow with the code-tracing result, and comments. */
@Composable
fun IssueDetailScreen(me: WhoAmI, issueId: Int, onBack: () -> Unit) {
    // The holders are kept as MutableState objects, not only as delegated vars, because the
    // top-level helpers write into them by reference while the delegated names read them for
    // composition.
    val issueState = remember { mutableStateOf<Issue?>(null) }
    val issue by issueState
    var testers by remember { mutableStateOf<List<Tester>>(emptyList()) }
    val traceState = remember { mutableStateOf<JsonObject?>(null) }
    val trace by traceState
    val fieldsState = remember { mutableStateOf<List<CustomField>>(emptyList()) }
    val fields by fieldsState
    val customValsState = remember { mutableStateOf<JsonObject?>(null) }
    val customVals by customValsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    val linksState = remember { mutableStateOf<List<DefectLink>>(emptyList()) }
    val links by linksState
    val providersState = remember { mutableStateOf<List<String>>(emptyList()) }
    val providers by providersState
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // The five-argument call resolves to the top-level reload, not to this no-argument local
    // wrapper.
    fun reload() { reload(scope, issueId, issueState, customValsState, fieldsState) }

    fun loadLinks() { loadLinks(scope, issueId, linksState, providersState) }

    // Keyed on issueId, so moving to another id cancels this effect and starts a fresh load.
    LaunchedEffect(issueId) {
        reload()
        loadLinks()
        // Non-admins return early, so testers stays empty; it only feeds the admin assignee menu.
        if (!me.isAdmin) return@LaunchedEffect
        // A thrown call or a missing body both give an empty list.
        testers = runCatching { Net.api.testers().body()?.testers ?: emptyList() }.getOrDefault(emptyList())
    }

    /** Push this defect to an external provider, then refresh the links. */
    fun push(provider: String) {
        // Setting busy disables the push, link and trace buttons until the helper or the failure
        // handler clears it.
        busy = true; msg = ""
        scope.launch {
            // A thrown call reports here and refreshes the links; pushToProvider handles answers.
            runCatching { pushToProvider(issueId, provider, busyState, msgState, scope, linksState, providersState) }
                .onFailure { busy = false; msg = "Push failed"; loadLinks() }
        }
    }

    /** Link an existing external item by its key, then refresh the links. */
    fun link(provider: String, key: String) {
        busy = true; msg = ""
        scope.launch {
            // Only a thrown exception reaches onFailure, which clears busy, shows a generic
            // message and refreshes the links.
            runCatching { linkExistingDefect(issueId, provider, key, busyState, msgState, scope, linksState, providersState) }
                .onFailure { busy = false; msg = "Linking failed"; loadLinks() }
        }
    }

    // Each body carries one changed key, for example {"status":"fixed"}. Unlike the other actions,
    // msg is not cleared first, so the previous message stays until this call ends.
    fun patch(body: JsonObject) {
        busy = true
        scope.launch {
            // A thrown request becomes null here, which is how a network failure is told apart
            // from a non-2xx response.
            val response = runCatching { Net.api.updateIssue(issueId, body) }.getOrNull()
            busy = false
            if (response == null) { msg = "Save failed"; return@launch }
            if (response.isSuccessful) {
                msg = "Saved ✓"
                // Reloading after success makes the pills and menus show the saved server values.
                reload()
            } else {
                msg = errorText(response)
            }
        }
    }

    // This wrapper does not set busy. On a thrown failure it reloads, so the checkbox, which is
    // drawn from iss.fix_approved, shows the server's value again.
    fun approveFix(flagged: Boolean) {
        scope.launch {
            runCatching { approveFix(issueId, flagged, scope, issueState, customValsState, fieldsState) }
                .onFailure { reload() }
        }
    }

    // The trace result lands in traceState, which the admin card below reads.
    fun runTrace() {
        busy = true; msg = ""
        scope.launch {
            runCatching { suggestFix(issueId, busyState, traceState, msgState) }
                .onFailure { busy = false; msg = "Trace failed" }
        }
    }

    // The local copy lets the null check smart-cast, which a delegated property does not allow.
    val iss = issue
    if (iss == null) { Loading(); return }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        TextButton(onClick = onBack) { Text("‹ Back to defects") }

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // For example, "critical" or "high" gives a fail pill, "medium" a warn pill, and "low"
            // or any other value a skip pill.
            Pill(iss.severity, kind = when (iss.severity) { "critical", "high" -> "fail"; "medium" -> "warn"; else -> "skip" })
            // Only "open" and "in_progress" count as unfinished (warn); every other status shows
            // as pass.
            Pill(iss.status, kind = if (iss.status == "open" || iss.status == "in_progress") "warn" else "pass")
            // An empty triage and "new" are both treated as untriaged and get no pill.
            if (iss.triage.isNotEmpty() && iss.triage != "new") Pill(iss.triage, kind = "gated")
        }
        Text("#${iss.id} ${iss.title}", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 6.dp))
        Text("${appName(iss.app)} · ${iss.platform} · ${iss.reporter}", color = QaColors.muted, fontSize = 12.sp)
        if (msg.isNotEmpty()) Text(msg, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))

        if (iss.area.isNotEmpty()) InfoBlock("Area", iss.area)
        if (iss.steps.isNotEmpty()) InfoBlock("Steps to reproduce", iss.steps)
        if (iss.expected.isNotEmpty() || iss.actual.isNotEmpty())
            // The block shows when either side is set, so the other side may print as empty.
            InfoBlock("Expected / Actual", "${iss.expected}\n— got: ${iss.actual}")
        if (iss.resolution.isNotEmpty()) InfoBlock("Resolution", iss.resolution)

        if (iss.evidence.isNotEmpty()) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // No more than the first four evidence items are shown as 80dp thumbnails.
                for (e in iss.evidence.take(4)) {
                    AsyncImage(model = evidenceUrl(e), contentDescription = null,
                        modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)))
                }
            }
        }

        // Custom field values of this issue.
        CustomValuesView(fields, customVals)

        // External defect links; tapping one opens it in the browser.
        val openIn: (String) -> Unit = { url ->
            if (url.isNotBlank()) runCatching {
                // runCatching swallows the ActivityNotFoundException thrown when nothing can
                // handle the URL, and blank URLs are skipped before this.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        DefectLinksSection(links = links, providers = providers, admin = me.isAdmin, busy = busy,
            onOpen = openIn, onPush = { push(it) }, onLink = { prov, key -> link(prov, key) })

        if (me.isAdmin) {
            Spacer(Modifier.height(12.dp))
            QaCard {
                Text("Admin workflow", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // FilterMenu options are value-to-label pairs, and choosing one sends a one-key
                // patch.
                FilterMenu("Status", iss.status, ISSUE_STATUSES.map { it to it }, Modifier.fillMaxWidth()) {
                    patch(buildJsonObject { put("status", it) })
                }
                Spacer(Modifier.height(6.dp))
                // An empty triage is shown as "new", the same rule the triage pill uses.
                FilterMenu("Triage", iss.triage.ifEmpty { "new" }, TRIAGE.map { it to it },
                    Modifier.fillMaxWidth()) { patch(buildJsonObject { put("triage", it) }) }
                Spacer(Modifier.height(6.dp))
                // The empty value stands for unassigned, so choosing it patches assignee to "". A
                // tester with no name is labelled by email.
                val assigneeOpts = listOf("" to "Unassigned") +
                    testers.map { it.email to it.name.ifEmpty { it.email } }
                FilterMenu("Assign to", iss.assignee.ifEmpty { "Unassigned" }, assigneeOpts,
                    Modifier.fillMaxWidth()) { email -> patch(buildJsonObject { put("assignee", email) }) }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                    // The box is checked only when fix_approved equals 1. Its new checked value
                    // goes to approveFix, and the box changes only once the state reloads.
                    Checkbox(checked = iss.fix_approved == 1, onCheckedChange = { approveFix(it) })
                    Text("Approve for fix (adds to Claude task)", fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(10.dp))
            // Disabled while busy so a trace cannot start during another request.
            Button(onClick = { runTrace() }, enabled = !busy) {
                Text("🤖 Trace code with AI agent")
            }
            val t = trace
            if (t != null) {
                Spacer(Modifier.height(8.dp))
                QaCard {
                    // A missing or null confidence is treated as "low", which gets a skip pill,
                    // like any value other than "high" or "medium".
                    val conf = t["confidence"]?.jsonPrimitive?.contentOrNull ?: "low"
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("🤖 Code-tracing agent", fontWeight = FontWeight.Bold)
                        Pill("$conf confidence",
                            kind = if (conf == "high") "pass" else if (conf == "medium") "warn" else "skip")
                    }
                    // A missing or blank root cause leaves out the text line.
                    t["root_cause"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let {
                        Text(it, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                    (t["candidates"] as? JsonArray)?.take(4)?.forEach { el ->
                        val o = el.jsonObject
                        // Missing keys become empty strings, so a candidate with only a path
                        // renders as "• /path". At most four candidates are listed.
                        val repo = o["repo"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        val path = o["path"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        Text("• $repo/$path", color = QaColors.accent, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                    (t["change_plan"] as? JsonArray)?.take(6)?.forEach { el ->
                        val s = el.jsonPrimitive.contentOrNull.orEmpty()
                        // At most the first six plan steps are listed, and a null step shows as an
                        // empty dash line.
                        Text("– $s", color = QaColors.muted, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        } else {
            // Non-admins can still change the status.
            Spacer(Modifier.height(12.dp))
            // Non-admins get the same status menu and patch path, but no triage, assignee,
            // approval or trace controls.
            FilterMenu("Status", iss.status, ISSUE_STATUSES.map { it to it }, Modifier.fillMaxWidth()) {
                patch(buildJsonObject { put("status", it) })
            }
        }

        // The thread is identified by the kind "issue" and this issue's id.
        CommentThread(me, "issue", issueId)
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Draws a small muted label over a value. Callers skip it when the value is empty.
 */
@Composable
private fun InfoBlock(label: String, value: String) {
    Column(Modifier.padding(top = 8.dp)) {
        Text(label, color = QaColors.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(value, fontSize = 14.sp)
    }
}

/** External defect links; admins can push the issue to a provider or link an
 *  existing external item. Tapping a link opens it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DefectLinksSection(
    links: List<DefectLink>,
    providers: List<String>,
    admin: Boolean,
    busy: Boolean,
    onOpen: (String) -> Unit,
    onPush: (String) -> Unit,
    onLink: (String, String) -> Unit,
) {
    // The dialog's visibility is local to this section, so it does not survive the section leaving
    // composition.
    var showLink by remember { mutableStateOf(false) }
    Spacer(Modifier.height(12.dp))
    QaCard {
        Text("🔗 External defects", fontWeight = FontWeight.Bold)
        if (links.isEmpty()) {
            Text("No linked defects yet.", color = QaColors.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
        // The whole row is clickable, and onOpen ignores a blank href.
        links.forEach { l ->
            Row(Modifier.fillMaxWidth().clickable { onOpen(l.href) }.padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Pill(l.display, kind = "accent")
                // Statuses are sorted by substring, case-sensitively. For example, "resolved" or
                // "done" gives pass, "in progress" gives warn, and "Done" falls to skip.
                if (l.status.isNotBlank()) Pill(l.status, kind = when {
                    l.status.contains("close") || l.status.contains("done") || l.status.contains("resolve") -> "pass"
                    l.status.contains("progress") -> "warn"
                    else -> "skip"
                })
                // With no title, the href is shown instead, cut to one line.
                Text(l.title.ifBlank { l.href }, color = QaColors.accent, fontSize = 12.sp,
                    maxLines = 1, modifier = Modifier.weight(1f))
            }
        }
        if (admin) {
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // At most four push buttons are shown, one per provider, in list order.
                providers.take(4).forEach { p ->
                    OutlinedButton(onClick = { onPush(p) }, enabled = !busy) {
                        Text("↗ Push to $p", fontSize = 12.sp)
                    }
                }
                OutlinedButton(onClick = { showLink = true }, enabled = !busy) { Text("🔗 Link existing") }
            }
        }
    }
    if (showLink) {
        // The dialog's provider and reference reset each time it opens, because its remembered
        // state is dropped when it closes. The default provider is the first listed, or "github"
        // if the list is empty.
        var prov by remember { mutableStateOf(providers.firstOrNull() ?: "github") }
        var ref by remember { mutableStateOf("") }
        // Confirm does nothing on a blank reference and leaves the dialog open. Otherwise it sends
        // the trimmed reference and closes.
        AlertDialog(
            onDismissRequest = { showLink = false },
            confirmButton = { Button(onClick = { if (ref.isNotBlank()) { onLink(prov, ref.trim()); showLink = false } }) { Text("Link") } },
            dismissButton = { TextButton(onClick = { showLink = false }) { Text("Cancel") } },
            title = { Text("Link an external item") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterMenu("Provider", prov, providers.map { it to it }, Modifier.fillMaxWidth()) { prov = it }
                    OutlinedTextField(value = ref, onValueChange = { ref = it },
                        label = { Text("e.g. owner/repo#12 · KEY-12 · #12 · card id") }, singleLine = true)
                }
            },
        )
    }
}

/**
 * Runs three requests one after another in one coroutine, and each swallows its own failure. The
 * typed list gives the issue, the raw list gives its custom values, and the issue's app selects
 * the field definitions.
 */
internal fun reload(
    scope: CoroutineScope, issueId: Int, issue: MutableState<Issue?>,
    customValues: MutableState<JsonObject?>, fields: MutableState<List<CustomField>>,
) {
    scope.launch {
        issue.value = runCatching {
            // The full issue list is fetched and filtered by id. No match or a failure leaves the
            // issue null.
            Net.api.issues().body()?.issues?.firstOrNull { it.id == issueId }
        }.getOrNull()
        // Custom values are read from the raw issue JSON.
        val raw = runCatching { Net.api.issuesRaw().body() }.getOrNull()
        // Ids are compared as text, so 42 matches a raw id of 42 or "42".
        val row = (raw?.get("issues") as? JsonArray)?.map { it.jsonObject }
            ?.firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == issueId.toString() }
        // A missing or non-object custom_values gives null.
        customValues.value = row?.get("custom_values") as? JsonObject
        // With no issue loaded, the fields are requested for an empty app name.
        val app = issue.value?.app ?: ""
        fields.value = runCatching { Net.api.customFields("issue", app).body()?.fields }.getOrNull() ?: emptyList()
    }
}

/**
 * Fills the link list and the provider names together from one response. A failure or missing body
 * gives no links.
 */
internal fun loadLinks(
    scope: CoroutineScope, issueId: Int, links: MutableState<List<DefectLink>>,
    providers: MutableState<List<String>>,
) {
    scope.launch {
        val resp = runCatching { Net.api.issueLinks(issueId).body() }.getOrNull()
        links.value = resp?.list ?: emptyList()
        // An absent or empty provider list falls back to these four names, so the push buttons and
        // dialog always have choices.
        providers.value = resp?.providers?.takeIf { it.isNotEmpty() }
            ?: listOf("github", "jira", "gitlab", "linear")
    }
}
