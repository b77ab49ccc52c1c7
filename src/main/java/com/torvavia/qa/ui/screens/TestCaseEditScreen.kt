/*
 * Renders one Compose screen that either creates a test case or edits an existing one, depending
 * on whether featureId is positive. The form state lives in remembered locals that three parts
 * share: the LaunchedEffect loader fills them, the UI edits them, and the local save() reads them
 * to build JSON requests. Nothing but a spinner renders until loading finishes. On create, save()
 * tries one request and falls back to a bulk request, then reads the new id back with newIdFrom
 * and may patch steps and custom values onto it.
 */
package com.torvavia.qa.ui.screens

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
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
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// "+ New test case" + "Edit TC-XXXX". Creating sends steps + metadata via
// authorSteps; if that fails it falls back to bulkCreateFeatures, then
// patches steps + metadata onto the new id via updateFeatureMeta.
// Editing loads the case's steps + metadata and saves via updateFeatureMeta.
@Composable
fun TestCaseEditScreen(
    me: WhoAmI, featureId: Int,
    onSaved: (Int) -> Unit, onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Any id of zero or below selects create mode; e.g. featureId 0 or -1 both show an empty form,
    // while 42 loads an existing case.
    val creating = featureId <= 0
    // Starts true so the first composition shows only the spinner until the LaunchedEffect below
    // clears it.
    var loading by remember { mutableStateOf(true) }
    // Set while a save request is in flight; it disables the save button so a second tap cannot
    // send another request.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Set when an existing case could not be loaded; saving the blank form would overwrite it.
    var loadFailed by remember { mutableStateOf(false) }
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var app by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("P2") }
    var testType by remember { mutableStateOf("functional") }
    var tags by remember { mutableStateOf("") }
    // Step rows are mutated in place by the UI and by the loader, so this list is remembered once
    // and never reassigned.
    val steps = remember { mutableStateListOf<StepDraft>() }
    var fields by remember { mutableStateOf<List<CustomField>>(emptyList()) }
    // Custom field values keyed by field key, as strings; the prefill, the field inputs and the
    // save helpers all read and write this same map.
    val cvals = remember { mutableStateMapOf<String, String>() }

    // Reloads the custom field schema for the given app in the background.
    fun loadFields(appId: String) {
        // Any exception, null body or missing fields list leaves an empty schema, so the form
        // shows no custom fields. A schema for an app no longer picked is dropped.
        scope.launch {
            val got = runCatching { Net.api.customFields("feature", appId).body() }
                .getOrNull()?.fields ?: emptyList()
            if (app == appId) fields = got
        }
    }

    // Keyed on featureId, so the load runs once per case opened and reruns if the id changes;
    // catalog failures collapse to an empty app list.
    LaunchedEffect(featureId) {
        apps = runCatching { Net.api.catalog().body() }
            .getOrNull()?.groups?.flatMap { it.apps } ?: emptyList()
        if (creating) {
            // Defaults to the first catalog app; with an empty catalog app stays blank and save()
            // refuses to create.
            app = apps.firstOrNull()?.id ?: ""
            loadFields(app)
            loading = false
        } else {
            runCatching { Net.api.featureDetail(featureId).body() }
                .getOrNull()?.feature?.let { f ->
                    app = f.app; category = f.category; name = f.name
                    // Blank server values fall back to the same defaults a new form starts with.
                    priority = f.priority.ifBlank { "P2" }
                    testType = f.test_type.ifBlank { "functional" }
                    tags = f.tags
                    // Cleared before refilling so a rerun of the effect does not append the case's
                    // steps a second time.
                    steps.clear()
                    steps.addAll(f.test_steps.map {
                        StepDraft(it.title, it.action, it.expected)
                    })
                } ?: run { loadFailed = true; msg = "Could not load the case." }
            // Custom values are read from the raw JSON body rather than the typed model; prev is
            // null unless both feature and its custom_values are JSON objects.
            val raw = runCatching { Net.api.featureDetailRaw(featureId).body() }
                .getOrNull()
            val prev = (raw?.get("feature") as? JsonObject)?.get("custom_values")
                    as? JsonObject
            // The schema is fetched for the app just taken from the case, so this must run after
            // the detail call has set app.
            fields = runCatching { Net.api.customFields("feature", app).body() }
                .getOrNull()?.fields ?: emptyList()
            prefillCustomValues(fields, prev, cvals)
            loading = false
        }
    }
    // Returning early keeps save() and the form from being built before all state is filled.
    if (loading) { Loading(); return }

    fun save() {
        // Only create mode checks app and name; in edit mode they are shown read-only and are
        // never sent.
        if (creating && (app.isBlank() || name.isBlank())) {
            msg = "App and name are required."; return
        }
        if (loadFailed) { msg = "Could not load the case."; return }
        // Required custom fields are checked in both modes; the first missing one is named by its
        // label, or by its key when the label is blank.
        firstMissingRequired(fields, cvals)?.let {
            msg = "Required custom field: ${it.label.ifBlank { it.key }}"
            return
        }
        // Clearing msg hides any earlier error while the request runs.
        busy = true; msg = ""
        scope.launch {
            val cv = buildCustomValues(fields, cvals)
            // Edit path: a single updateFeatureMeta call carries metadata, custom values and
            // filtered steps, and busy is cleared before either onSaved or the error message.
            if (!creating) {
                val r = runCatching {
                    Net.api.updateFeatureMeta(featureId, buildJsonObject {
                        put("priority", priority)
                        put("test_type", testType.trim())
                        put("tags", tags.trim())
                        put("custom_values", cv)
                        put("test_steps", stepsJson(steps))
                    })
                }.getOrNull()
                busy = false
                // A thrown call leaves r null, which shows the generic message instead of server
                // error text.
                if (r?.isSuccessful == true) onSaved(featureId)
                else msg = r?.errorText() ?: "Could not save."
                return@launch
            }
            // Creation: try the single-call payload (steps + metadata).
            val payload = buildJsonObject {
                put("app", app)
                put("category", category.trim())
                put("name", name.trim())
                put("priority", priority)
                put("test_type", testType.trim())
                put("tags", tags.trim())
                put("custom_values", cv)
                put("test_steps", stepsJson(steps))
            }
            // Both a thrown exception and a response whose isSuccessful is false count as failure
            // and trigger the fallback.
            var resp = runCatching { Net.api.authorSteps(payload) }.getOrNull()
            if (resp == null || !resp.isSuccessful) {
                // Fallback: bulk-create the case; steps + custom values are
                // patched onto the new id afterwards.
                val bulk = buildJsonObject {
                    put("create", JsonArray(listOf(buildJsonObject {
                        put("app", app)
                        put("category", category.trim())
                        put("name", name.trim())
                        put("priority", priority)
                        put("test_type", testType.trim())
                        put("tags", tags.trim())
                    })))
                }
                resp = runCatching { Net.api.bulkCreateFeatures(bulk) }.getOrNull()
            }
            busy = false
            // If the first call failed, resp now holds the fallback's result, so any error shown
            // here comes from the bulk request.
            if (resp == null || !resp.isSuccessful) {
                msg = resp?.errorText() ?: "Could not create case."
                return@launch
            }
            // Either response shape is searched for the new id; a missing body
            // yields null.
            val created = resp.body()?.newIdFrom()
            // With no new id there is nothing to patch, so onSaved receives featureId, the
            // non-positive create id; with a new id but no steps and no custom values the patch is
            // skipped.
            if (created == null || (steps.isEmpty() && cv.isEmpty())) {
                onSaved(created ?: featureId); return@launch
            }
            // Ensure steps (+ metadata) landed on the new id; if not, the case exists without them
            // and the message says so instead of reporting a save.
            val patched = runCatching {
                Net.api.updateFeatureMeta(created, buildJsonObject {
                    put("priority", priority)
                    put("test_type", testType.trim())
                    put("tags", tags.trim())
                    put("custom_values", cv)
                    put("test_steps", stepsJson(steps))
                })
            }.getOrNull()
            if (patched?.isSuccessful != true) {
                msg = "TC-%04d was created without its steps and custom fields.".format(created); return@launch
            }
            onSaved(created)
        }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(14.dp),
    ) {
        TextButton(onClick = onBack) { Text("‹ Back") }
        Text(
            if (creating) "New test case" else "Edit test case",
            fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))

        // Only a new case lets the user pick app, category and name; picking an app also reloads
        // the custom field schema for that app.
        if (creating) {
            FilterMenu("App", if (app.isEmpty()) "Pick app" else appName(app),
                apps.map { it.id to it.name }, Modifier.fillMaxWidth(),
                onPick = {
                    app = it
                    loadFields(it)
                })
            OutlinedTextField(category, { category = it },
                label = { Text("Category (blank = Uncategorized)") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            OutlinedTextField(name, { name = it }, label = { Text("Case name") },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        } else {
            // The id is zero-padded to four digits, e.g. 42 shows as TC-0042 while 12345 stays
            // TC-12345.
            Text("TC-" + featureId.toString().padStart(4, '0') +
                    " · " + appName(app), color = QaColors.muted, fontSize = 12.sp)
            Text(name, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 2.dp))
        }

        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            FilterMenu("Priority", priority,
                listOf("P1", "P2", "P3", "P4").map { it to it },
                Modifier.weight(1f)) { priority = it }
            FilterMenu("Type", testType,
                listOf("functional", "regression", "smoke", "integration",
                    "ui", "api", "performance", "security").map { it to it },
                Modifier.weight(1f)) { testType = it }
        }
        OutlinedTextField(tags, { tags = it }, label = { Text("Tags (comma separated)") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))

        SectionTitle("📋 Test steps (${steps.size})")
        // Each row edits its StepDraft through its mutable properties, and the remove button drops
        // the row at its current index.
        steps.forEachIndexed { i, s ->
            Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Step ${i + 1}", color = QaColors.accent, fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = { steps.removeAt(i) }) { Text("✕") }
                }
                OutlinedTextField(s.title, { s.title = it },
                    label = { Text("Step title (optional)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(s.action, { s.action = it }, label = { Text("Action") },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                OutlinedTextField(s.expected, { s.expected = it },
                    label = { Text("Expected result") },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }
        OutlinedButton(onClick = { steps.add(StepDraft()) },
            modifier = Modifier.fillMaxWidth()) { Text("＋ Add step") }

        // Shares cvals with the prefill and save helpers, so what is typed here is exactly what
        // save() validates and sends.
        CustomFieldInputs(fields, cvals)

        Spacer(Modifier.height(16.dp))
        Button(onClick = { save() }, modifier = Modifier.fillMaxWidth(),
            enabled = !busy) {
            Text(if (creating) "＋ Create case" else "💾 Save changes")
        }
        Spacer(Modifier.height(30.dp))
    }
}

/** Steps that have a title or an action, as JSON with trimmed fields. */
private fun stepsJson(steps: List<StepDraft>): JsonArray = JsonArray(
    steps.filter { it.title.isNotBlank() || it.action.isNotBlank() }.map { s ->
        buildJsonObject {
            // Steps are filtered before this point; e.g. a step with only an expected result is
            // dropped, while one with just a title is kept with empty action and expected.
            put("title", s.title.trim())
            put("action", s.action.trim())
            put("expected", s.expected.trim())
        }
    }
)

/** Pull the created id out of a creation response (single-call or bulk). */
private fun JsonObject.newIdFrom(): Int? {
    (this["id"] ?: this["feature_id"])?.let {
        // id is used when present, otherwise feature_id; if that value is not an integer
        // primitive, the array keys below are tried instead.
        runCatching { it.jsonPrimitive.int }.getOrNull()?.let { n -> return n }
    }
    // Keys are tried in this order and only each array's first element counts; it may be a bare
    // number or an object holding id or feature_id, e.g. {"created":[{"id":7}]} gives 7.
    for (k in listOf("created", "ids", "features")) {
        // A key that is missing or does not hold an array moves on to the next key.
        val arr = runCatching { this[k]?.jsonArray }.getOrNull() ?: continue
        val first = arr.firstOrNull() ?: continue
        runCatching { first.jsonPrimitive.intOrNull }.getOrNull()?.let { return it }
        runCatching {
            (first.jsonObject["id"] ?: first.jsonObject["feature_id"])
                ?.jsonPrimitive?.intOrNull
        }.getOrNull()?.let { return it }
    }
    // Null tells the caller that no id was found, so it calls onSaved with the create id and skips
    // the follow-up patch.
    return null
}
