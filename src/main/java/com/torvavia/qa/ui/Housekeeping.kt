/*
 * Two standalone Compose cards for the top of a screen: one asks for notification permission on
 * Android 13 and later, and one announces a newer published build. Each card keeps its own
 * remembered state, so a dismissal lasts only while the composable stays in composition and is
 * never stored. The permission card reads the current grant once and then follows the launcher
 * result. The update card fetches version data once each time it enters composition and shows
 * nothing until that data reports a higher build code.
 */
package com.torvavia.qa.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.torvavia.qa.BuildConfig
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Asks for POST_NOTIFICATIONS if the user hasn't granted it yet. The card
// stays until granted OR the user taps Dismiss (then we stop nagging for
// this session).
@Composable
fun NotifyNag() {
    val ctx = LocalContext.current
    // This return comes before any remember or launcher call, and SDK_INT never changes while the
    // process runs, so every recomposition takes the same path.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return  // pre-13 never asks
    // The grant is checked only on first composition, so a grant made later in system settings
    // isn't seen until this composable is created again.
    val granted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val dismissed = remember { mutableStateOf(false) }
    // The launcher is registered before the hidden-card return below, so it exists on every
    // composition, including those that show nothing.
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok ->
        granted.value = ok
        if (!ok) dismissed.value = true   // denied = stop nagging this session
    }
    // Returning here emits no card, so the layout keeps no empty gap.
    if (granted.value || dismissed.value) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = QaColors.warn.copy(alpha = 0.14f))
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("🔔 Turn on notifications", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("So you never miss an incoming call or a message from the admin.",
                color = QaColors.muted, fontSize = 12.5.sp)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
                // Nothing is saved, so the card comes back the next time this composable is
                // created.
                TextButton(onClick = { dismissed.value = true }) { Text("Not now") }
                Button(onClick = { ask.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Allow") }
            }
        }
    }
}

// Soft "update available" ping. Compares the server-side android_build
// against BuildConfig.VERSION_CODE. The user can dismiss it. Tap → opens downloads.
// Quiet on any error.
@Composable
fun UpdateBanner() {
    val ctx = LocalContext.current
    val latestName = remember { mutableStateOf("") }
    val hasUpdate = remember { mutableStateOf(false) }
    val dismissed = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching {
            // A missing body ends the block quietly, and runCatching also swallows network errors
            // and a body that isn't a JSON object.
            val v = Net.api.version().body()?.jsonObject ?: return@runCatching
            // A missing or non-integer android_build becomes 0, which never beats a positive
            // VERSION_CODE. For example, a server value of 42 against an app value of 41 shows the
            // banner, while 41 against 41 keeps it hidden.
            val latestBuild = v.get("android_build")?.jsonPrimitive?.intOrNull ?: 0
            // The inner runCatching turns a failure to read content into an empty name, and the
            // build comparison below still runs.
            val lname = v.get("android_version")?.jsonPrimitive?.let { runCatching { it.content }.getOrNull() } ?: ""
            latestName.value = lname
            // hasUpdate is only ever set to true, so once the banner shows, it stays until the
            // user dismisses it.
            if (latestBuild > BuildConfig.VERSION_CODE) hasUpdate.value = true
        }
    }
    if (!hasUpdate.value || dismissed.value) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
    ) {
        Column(Modifier.padding(12.dp)) {
            // If the name is "2.3", the title reads "Update available (v2.3)". An empty name drops
            // the parenthesis.
            Text("⬆️ Update available${if (latestName.value.isNotEmpty()) " (v${latestName.value})" else ""}",
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("A newer Acme build is published. Update for the latest features.",
                color = QaColors.muted, fontSize = 12.5.sp)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { dismissed.value = true }) { Text("Later") }
                Button(onClick = {
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that isn't
                        // an activity, and the surrounding runCatching drops the error when no app
                        // can open the address.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }) { Text("Get update") }
            }
        }
    }
}
