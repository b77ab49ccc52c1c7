package com.torvavia.qa.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Attachment
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.Dataset
import com.torvavia.qa.data.FeatureDetail
import com.torvavia.qa.data.FeatureParam
import com.torvavia.qa.data.FeatureVersion
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TestConfig
import com.torvavia.qa.data.Tester
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.prioKind
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Loads the case with its reviews, its raw custom values, the app's custom fields, versions and attachments. */
fun reload(
    scope: CoroutineScope,
    fid: Int,
    detail: MutableState<FeatureDetail?>,
    customValues: MutableState<JsonObject>,
    fields: MutableState<List<CustomField>>,
    versions: MutableState<List<FeatureVersion>>,
    attachments: MutableState<List<Attachment>>,
) {
    scope.launch {
        val d = runCatching { Net.api.featureDetail(fid).body() }.getOrNull()
        detail.value = d
        val raw = runCatching { Net.api.featureDetailRaw(fid).body() }.getOrNull()
        customValues.value = ((raw?.get("feature") as? JsonObject)?.get("custom_values") as? JsonObject)
            ?: JsonObject(emptyMap())
        fields.value = runCatching { Net.api.customFields("feature", d?.feature?.app ?: "").body()?.fields }
            .getOrNull() ?: emptyList()
        versions.value = runCatching { Net.api.featureVersions(fid).body()?.versions }.getOrNull() ?: emptyList()
        reloadAttachments(scope, fid, attachments)
    }
}

/** Refreshes only the case's attachment list. */
fun reloadAttachments(scope: CoroutineScope, fid: Int, attachments: MutableState<List<Attachment>>) {
    scope.launch {
        attachments.value = runCatching { Net.api.featureAttachments(fid).body()?.attachments }
            .getOrNull() ?: emptyList()
    }
}

// One test case: header, steps, custom values, reviews (admins approve/reject), skip, assignment,
// attachments, versions with diff, clone, edit, compare and a run form (configuration, dataset row).
@Composable
fun TestCaseDetailScreen(
    me: WhoAmI, featureId: Int,
    onBack: () -> Unit,
    onRun: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onOpenCase: (Int) -> Unit,
    onCompare: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val fid = featureId
    val detail = remember { mutableStateOf<FeatureDetail?>(null) }
    val customValues = remember { mutableStateOf(JsonObject(emptyMap())) }
    val fields = remember { mutableStateOf<List<CustomField>>(emptyList()) }
    val versions = remember { mutableStateOf<List<FeatureVersion>>(emptyList()) }
    val attachments = remember { mutableStateOf<List<Attachment>>(emptyList()) }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val testers = remember { mutableStateOf<List<Tester>>(emptyList()) }
    val assignEmail = remember { mutableStateOf("") }
    val configs = remember { mutableStateOf<List<TestConfig>>(emptyList()) }
    val datasets = remember { mutableStateOf<List<Dataset>>(emptyList()) }
    val params = remember { mutableStateOf<List<FeatureParam>>(emptyList()) }
    val selectedConfig = remember { mutableStateOf<Int?>(null) }
    val selectedDataset = remember { mutableStateOf<Int?>(null) }
    val selectedRow = remember { mutableStateOf(0) }
    val versionA = remember { mutableStateOf(0) }
    val versionB = remember { mutableStateOf(0) }
    val diff = remember { mutableStateOf<JsonObject?>(null) }

    // Runs one action; a thrown request shows a message instead of ending the screen.
    fun act(block: suspend () -> Unit) {
        busy.value = true; msg.value = ""
        scope.launch {
            runCatching { block() }.onFailure { msg.value = "Request failed." }
            busy.value = false
        }
    }

    LaunchedEffect(fid) {
        reload(scope, fid, detail, customValues, fields, versions, attachments)
        configs.value = runCatching { Net.api.configs().body()?.configs }.getOrNull() ?: emptyList()
        datasets.value = runCatching { Net.api.featureDatasets(fid).body()?.datasets }.getOrNull() ?: emptyList()
        params.value = runCatching { Net.api.featureParams(fid).body()?.params }.getOrNull() ?: emptyList()
        if (me.isAdmin) testers.value = runCatching { Net.api.testers().body()?.testers }.getOrNull() ?: emptyList()
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) act { attachUploadedShot(ctx, uri, fid, busy, msg, scope, attachments) }
    }

    val d = detail.value ?: return Loading()
    val f = d.feature
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        TextButton(onClick = onBack) { Text("← Test cases") }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("TC-" + "%04d".format(f.id), color = QaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Pill(f.priority, prioKind(f.priority))
            val (lbl, kind) = tcVerdict(f.cur)
            Pill(lbl, kind)
            if (f.skipped == 1) Pill("not relevant", "skip")
        }
        Text(f.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        Text(listOf(appName(f.app), f.category, f.test_type, f.tags).filter { it.isNotBlank() }.joinToString(" · "),
            color = QaColors.muted, fontSize = 12.sp)
        if (f.skipped == 1 && f.skip_reason.isNotBlank()) Text("Not relevant: ${f.skip_reason}", color = QaColors.muted, fontSize = 12.sp)
        if (f.assignee.isNotBlank()) Text("Assigned to ${f.assignee}", fontSize = 12.sp)
        if (msg.value.isNotEmpty()) Text(msg.value, color = QaColors.accent, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))

        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { onEdit(fid) }) { Text("✏️ Edit") }
            OutlinedButton(onClick = { onCompare(fid) }) { Text("Compare") }
            OutlinedButton(onClick = { act { cloneAndOpen(onOpenCase, fid, busy, msg) } }, enabled = !busy.value) { Text("Clone") }
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (f.skipped == 1) OutlinedButton(onClick = {
                act { skipAndReload(fid, scope, detail, customValues, fields, versions, attachments) }
            }, enabled = !busy.value) { Text("Relevant again") }
            else OutlinedButton(onClick = {
                act { skipFeatureAndReload(fid, scope, detail, customValues, fields, versions, attachments, msg) }
            }, enabled = !busy.value) { Text("🚫 Not relevant") }
        }

        SectionTitle("📋 Steps (${f.test_steps.size})")
        f.test_steps.forEachIndexed { i, s ->
            Column(Modifier.padding(bottom = 6.dp)) {
                Text("${i + 1}. ${s.title.ifBlank { s.action }}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                if (s.title.isNotBlank() && s.action.isNotBlank()) Text(s.action, fontSize = 13.sp)
                if (s.expected.isNotBlank()) Text("Expected: ${s.expected}", color = QaColors.muted, fontSize = 12.sp)
            }
        }
        CustomValuesView(fields.value, customValues.value)

        SectionTitle("Reviews (${d.reviews.size})")
        if (d.reviews.isEmpty()) Text("No reviews yet.", color = QaColors.muted, fontSize = 12.sp)
        for (r in d.reviews) {
            QaCard(Modifier.padding(bottom = 6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    val (lbl, kind) = tcVerdict(r.status)
                    Pill(lbl, kind)
                    Text("#${r.id}", color = QaColors.muted, fontSize = 11.sp)
                }
                if (r.signoff_by.isNotBlank()) Text("Signed off by ${r.signoff_by} ${r.signoff_at}", fontSize = 12.sp)
                if (r.signoff_note.isNotBlank()) Text(r.signoff_note, fontSize = 13.sp)
                if (r.approved_by.isNotBlank()) Text("Approved by ${r.approved_by} ${r.approved_at}", color = QaColors.ok, fontSize = 12.sp)
                if (r.reopened_by.isNotBlank()) Text("Reopened by ${r.reopened_by}: ${r.reopen_note}", color = QaColors.warn, fontSize = 12.sp)
                if (me.isAdmin && r.status == "signed_off") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = {
                        act { approveReview(r, msg, scope, fid, detail, customValues, fields, versions, attachments) }
                    }, enabled = !busy.value) { Text("✔ Approve") }
                    OutlinedButton(onClick = {
                        act { rejectReview(r, msg, scope, fid, detail, customValues, fields, versions, attachments) }
                    }, enabled = !busy.value) { Text("Reject") }
                }
            }
        }

        if (me.isAdmin) {
            SectionTitle("Assignment")
            FilterMenu("Tester", assignEmail.value.ifEmpty { "Pick tester" },
                testers.value.map { it.email to it.name.ifBlank { it.email } }, Modifier.fillMaxWidth()) { assignEmail.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = {
                    act { assignFeature(fid, assignEmail, msg, scope, detail, customValues, fields, versions, attachments) }
                }, enabled = !busy.value && assignEmail.value.isNotBlank()) { Text("Assign") }
                if (f.assignee.isNotBlank()) OutlinedButton(onClick = {
                    act { clearAssignment(scope, fid, msg, detail, customValues, fields, versions, attachments) }
                }, enabled = !busy.value) { Text("Clear assignment") }
            }
        }

        SectionTitle("Attachments (${attachments.value.size})")
        for (a in attachments.value) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(a.name.ifBlank { a.filename.ifBlank { a.url } }, fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { act { deleteAttachment(fid, a, scope, attachments, msg) } }) { Text("Delete") }
            }
        }
        OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) { Text("Attach picture") }

        SectionTitle("Versions (${versions.value.size})")
        for (v in versions.value) {
            Text("v${v.version} · ${v.author.ifBlank { v.actor }} · ${v.summary.ifBlank { v.action }} ${v.created_at}",
                fontSize = 12.sp, color = QaColors.muted)
        }
        if (versions.value.size >= 2) {
            val opts = versions.value.map { it.version.toString() to "v${it.version}" }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterMenu("From", if (versionA.value == 0) "From" else "v${versionA.value}", opts, Modifier.weight(1f)) {
                    versionA.value = it.toInt()
                }
                FilterMenu("To", if (versionB.value == 0) "To" else "v${versionB.value}", opts, Modifier.weight(1f)) {
                    versionB.value = it.toInt()
                }
            }
            OutlinedButton(onClick = { act { loadFeatureDiff(fid, versionA.value, versionB.value, diff, msg) } },
                enabled = !busy.value && versionA.value > 0 && versionB.value > 0) { Text("Diff") }
            diff.value?.let { DiffView(it) }
        }

        SectionTitle("▶ Run")
        FilterMenu("Configuration", configs.value.firstOrNull { it.id == selectedConfig.value }?.getLabel() ?: "No configuration",
            listOf("" to "No configuration") + configs.value.map { it.id.toString() to it.getLabel() }, Modifier.fillMaxWidth()) {
            selectedConfig.value = it.toIntOrNull()
        }
        if (datasets.value.isNotEmpty()) {
            val ds = datasets.value.firstOrNull { it.id == selectedDataset.value }
            FilterMenu("Dataset", ds?.name ?: "No dataset",
                listOf("" to "No dataset") + datasets.value.map { it.id.toString() to it.name },
                Modifier.fillMaxWidth().padding(top = 6.dp)) {
                selectedDataset.value = it.toIntOrNull(); selectedRow.value = 0
            }
            if (ds != null) FilterMenu("Row", "Row ${selectedRow.value + 1}",
                ds.rows.indices.map { it.toString() to "Row ${it + 1}: " + rowText(ds.rows[it]) },
                Modifier.fillMaxWidth().padding(top = 6.dp)) { selectedRow.value = it.toInt() }
        }
        for (p in params.value) Text("${p.name} = ${p.example}", color = QaColors.muted, fontSize = 12.sp)
        Button(onClick = {
            act { startRunFromDetail(onRun, selectedConfig, selectedDataset, selectedRow, fid, busy, msg, scope, detail, customValues, fields, versions, attachments) }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("▶ Start run") }
        Spacer(Modifier.height(30.dp))
    }
}

// One dataset row as "col=value, …".
private fun rowText(row: JsonObject): String =
    row.entries.joinToString(", ") { (k, v) -> "$k=" + ((v as? JsonPrimitive)?.content ?: v.toString()) }

// A version diff: one line per changed field ("field: old → new"), else the raw reply.
@Composable
private fun DiffView(diff: JsonObject) {
    val changes = diff["changes"] as? JsonArray
    Column(Modifier.padding(top = 6.dp)) {
        if (changes == null) Text(diff.toString(), fontSize = 12.sp)
        else if (changes.isEmpty()) Text("No differences.", color = QaColors.muted, fontSize = 12.sp)
        else for (c in changes) {
            val o = c as? JsonObject ?: continue
            fun s(k: String) = (o[k] as? JsonPrimitive)?.content ?: o[k]?.toString().orEmpty()
            Text("${s("field")}: ${s("from")} → ${s("to")}", fontSize = 12.sp)
        }
    }
}
