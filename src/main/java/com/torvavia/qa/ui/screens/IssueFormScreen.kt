/*
 * Builds the bug-report form and sends it off. On first composition it loads the app catalog and
 * picks the first app, and each app change reloads that app's custom fields. Gallery picks, shared
 * images and AddEvidenceMenu add uploaded evidence ids to one list. The busy and msg states are
 * shared by uploads, validation and submission, so they switch the buttons off and carry every
 * error text. Submission goes through submitIssue with a snapshot of all fields, after required
 * custom fields are checked.
 */
package com.torvavia.qa.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.torvavia.qa.BuildConfig
import com.torvavia.qa.capture.AddEvidenceMenu
import com.torvavia.qa.data.CatApp
import com.torvavia.qa.data.CustomField
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.deviceContextBlock
import com.torvavia.qa.data.evidenceUrl
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

/** "Report Bug": the new-defect form. [sharedImage] is a picture shared into the app, attached
 *  as evidence when the form opens. */
@Composable
fun IssueFormScreen(me: WhoAmI, sharedImage: Uri? = null, onBack: () -> Unit) {
    var apps by remember { mutableStateOf<List<CatApp>>(emptyList()) }
    var app by remember { mutableStateOf("") }
    // Platform starts as the first QA_PLATFORMS entry and severity as "medium", so both menus
    // always have a value.
    var platform by remember { mutableStateOf(QA_PLATFORMS.first()) }
    var severity by remember { mutableStateOf("medium") }
    var title by remember { mutableStateOf("") }
    var area by remember { mutableStateOf("") }
    var steps by remember { mutableStateOf("") }
    var expected by remember { mutableStateOf("") }
    var actual by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf("") }
    var fields by remember { mutableStateOf<List<CustomField>>(emptyList()) }
    // Holds the custom field values; CustomFieldInputs fills it and firstMissingRequired checks
    // it.
    val cvals = remember { mutableStateMapOf<String, String>() }
    val evidence = remember { mutableStateListOf<String>() }
    // busy and msg stay MutableState objects rather than delegates, so helpers such as
    // uploadGalleryShot and submitIssue can write to them directly.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    val cfg = LocalConfiguration.current
    val dens = LocalDensity.current.density
    // Rebuilt only when the configuration object changes, so typing in the form does not redo this
    // text.
    val deviceCtx = remember(cfg) {
        deviceContextBlock(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(),
            cfg.screenWidthDp, cfg.screenHeightDp, dens, cfg.densityDpi)
    }

    LaunchedEffect(Unit) {
        // Flattens every group's apps into one list; a thrown error, a null body or null groups
        // all give an empty list.
        apps = runCatching { Net.api.catalog().body()?.groups?.flatMap { it.apps } }
            .getOrNull() ?: emptyList()
        apps.forEach { registerAppName(it.id, it.name) }
        // Sets the first app only if none is chosen yet. With an empty catalog app stays "", and
        // the menu shows "Choose app".
        if (app.isEmpty()) app = apps.firstOrNull()?.id ?: ""
    }
    // The custom fields depend on the app.
    LaunchedEffect(app) {
        // This also runs once with app still "", before the catalog arrives. A new app cancels a
        // fetch still running for the old one.
        fields = runCatching { Net.api.customFields("issue", app).body()?.fields }.getOrNull() ?: emptyList()
    }
    // A picture shared into the app arrives attached.
    LaunchedEffect(sharedImage) {
        // Keyed on the Uri, so the same shared image is not uploaded again on recomposition.
        if (sharedImage != null) uploadGalleryShot(ctx, sharedImage, evidence, busy, msg)
    }

    // GetContent gives null when the picker is cancelled, and then nothing is uploaded.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadGalleryShot(ctx, uri, evidence, busy, msg) }
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        TextButton(onClick = onBack) { Text("‹ Back") }
        Text("Report Bug", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
            // Picking an app clears cvals, because the stored values belonged to the previous
            // app's fields.
            FilterMenu("App", if (app.isEmpty()) "Choose app" else appName(app),
                apps.map { it.id to it.name }, Modifier.weight(1f)) { app = it; cvals.clear() }
            FilterMenu("Platform", platform, QA_PLATFORMS.map { it to it }, Modifier.weight(1f)) { platform = it }
            FilterMenu("Severity", severity, ISSUE_SEVERITIES.map { it to it }, Modifier.weight(1f)) { severity = it }
        }
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Title") }, singleLine = true)
        OutlinedTextField(area, { area = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Area") }, singleLine = true)
        OutlinedTextField(steps, { steps = it }, Modifier.fillMaxWidth().height(110.dp).padding(top = 8.dp),
            label = { Text("Steps to reproduce") })
        OutlinedTextField(expected, { expected = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Expected") })
        OutlinedTextField(actual, { actual = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Actual") })
        OutlinedTextField(tags, { tags = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Tags (comma-separated)") }, singleLine = true)

        CustomFieldInputs(fields, cvals)

        Text("Evidence", fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while busy, so a new upload cannot start during an upload or a submit.
            OutlinedButton(onClick = { pickImage.launch("image/*") }, enabled = !busy.value) { Text("🖼 Gallery") }
            // An empty error string leaves msg unchanged.
            AddEvidenceMenu(enabled = !busy.value, onBusy = { busy.value = it },
                onUploaded = { evidence.add(it) }, onError = { if (it.isNotEmpty()) msg.value = it })
        }
        if (evidence.isNotEmpty()) {
            Text("${evidence.size} attached", color = QaColors.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp))
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows at most four thumbnails, so with 6 attached the label reads "6 attached"
                // and 4 images appear.
                for (e in evidence.take(4)) {
                    AsyncImage(model = evidenceUrl(e), contentDescription = null,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)))
                }
            }
        }

        Text("Device context", fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp))
        Text(deviceCtx, color = QaColors.muted, fontSize = 11.sp)

        // One line serves validation, upload and submit messages; a null msg shows nothing.
        msg.value?.let { Text(it, color = QaColors.accent, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        // The button stays disabled until the title has non-blank text and nothing is busy.
        Button(
            onClick = {
                // Required custom fields are checked here, before anything is sent.
                val missing = firstMissingRequired(fields, cvals)
                if (missing != null) {
                    // Falls back to the field key when the label is blank, so a field with label
                    // "" and key "build" gives "build is required."
                    msg.value = "${missing.label.ifBlank { missing.key }} is required."
                    // Returns from the click handler only; busy stays false and nothing is sent.
                    return@Button
                }
                busy.value = true; msg.value = null
                scope.launch {
                    // Any exception thrown by submitIssue re-enables the form and shows "Submit
                    // failed".
                    runCatching {
                        // evidence.toList() passes a snapshot, so uploads finishing during the
                        // submit do not change the list sent.
                        submitIssue(deviceCtx, me, app, platform, severity, title, area, steps, expected,
                            actual, tags, fields, cvals, evidence.toList(), busy, msg, onBack)
                    }.onFailure { busy.value = false; msg.value = "Submit failed" }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            enabled = !busy.value && title.isNotBlank(),
        ) { Text("Submit bug") }
        // Leaves room below the submit button at the end of the scroll.
        Spacer(Modifier.height(30.dp))
    }
}
