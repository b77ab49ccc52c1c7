/*
 * Draws the in-app call card and a recent-calls list with Compose. CallOverlay reads
 * CallController.state, asks for microphone permission when the status enters an incoming, ringing
 * or connecting state, and passes any non-idle state to CallCard. CallCard picks a layout for each
 * CallStatus and sends button presses back to CallController through answer, toggleMute or hangup
 * with a reason string. RecentCallsList fetches call history through Net.api, decodes it with
 * Net.json and draws each entry with CallRow. fmtDur formats seconds for both the live timer and
 * the log rows.
 */
package com.torvavia.qa.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.torvavia.qa.data.CallLogRow
import com.torvavia.qa.data.CallRecentResp
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Formats seconds as minutes:seconds. Minutes are neither padded nor capped, seconds are padded to
 * two digits, and negative input is clamped to zero: 125 gives "2:05", 3725 gives "62:05" and -3
 * gives "0:00".
 */
private fun fmtDur(totalSec: Int): String {
    val m = totalSec.coerceAtLeast(0)
    return "${m / 60}:${(m % 60).toString().padStart(2, '0')}"
}

/**
 * The in-app call overlay: one card anchored bottom-end, hidden while the call is idle.
 */
@Composable
fun CallOverlay() {
    val s = CallController.state
    val ctx = LocalContext.current
    // Mic permission is requested once a call starts; a failed launch is ignored.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
    // The effect is keyed on status, so the permission check runs once each time the status
    // changes into one of the three states, not on every recomposition.
    LaunchedEffect(s.status) {
        val needMic = s.status == CallStatus.INCOMING || s.status == CallStatus.RINGING ||
            s.status == CallStatus.CONNECTING
        if (needMic) {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            // The launcher callback ignores the result, so a denial does not stop the call here.
            if (!granted) runCatching { micPerm.launch(Manifest.permission.RECORD_AUDIO) }
        }
    }
    // The launcher and the effect come before this return, so they are set up on every
    // composition, idle included.
    if (s.status == CallStatus.IDLE) return
    Box(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        contentAlignment = Alignment.BottomEnd,
    ) { CallCard(s) }
}

@Composable
private fun CallCard(s: CallState) {
    // The alpha swings from 0.55 to 1 and back, taking 750 ms each way. Only the incoming, ringing
    // and connecting headers use it, but the transition runs in every non-idle state.
    val pulse by rememberInfiniteTransition(label = "callpulse").animateFloat(
        initialValue = 0.55f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(750), RepeatMode.Reverse), label = "pulse",
    )
    Surface(
        modifier = Modifier.widthIn(min = 220.dp, max = 340.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp,
        shadowElevation = 10.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The IDLE branch is empty because CallOverlay returns before calling CallCard in that
            // state.
            when (s.status) {
                CallStatus.INCOMING -> {
                    Header("📞 Incoming call", QaColors.accent, alpha = pulse)
                    PeerName(s.peerName)
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = { CallController.answer() },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = QaColors.ok),
                        ) { Text("Answer") }
                        OutlinedButton(
                            onClick = { CallController.hangup("declined") },
                            modifier = Modifier.weight(1f),
                        ) { Text("Decline") }
                    }
                }
                CallStatus.RINGING, CallStatus.CONNECTING -> {
                    Header(
                        if (s.status == CallStatus.RINGING) "📞 Calling…" else "📞 Connecting…",
                        QaColors.accent, alpha = pulse,
                    )
                    PeerName(s.peerName)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = { CallController.hangup("cancelled") },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Cancel") }
                }
                CallStatus.CONNECTED -> {
                    // The tick lives only inside the CONNECTED branch. Updating it every 500 ms
                    // keeps the shown second at most about half a second behind, and leaving the
                    // branch cancels the loop.
                    val nowTick = remember { mutableStateOf(System.currentTimeMillis()) }
                    // Keying on startedAtMs restarts the loop if the start time changes during the
                    // call.
                    LaunchedEffect(s.startedAtMs) {
                        while (isActive) { nowTick.value = System.currentTimeMillis(); delay(500) }
                    }
                    // A startedAtMs of zero or less is treated as not started and shows 0:00. For
                    // example, a start of 10_000 and a tick of 75_400 give 65 seconds, shown as
                    // "1:05". A negative gap from a clock change is clamped by fmtDur.
                    val durSec = if (s.startedAtMs > 0) ((nowTick.value - s.startedAtMs) / 1000).toInt() else 0
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Header("🔊 On call", QaColors.ok, modifier = Modifier.weight(1f))
                        Text(fmtDur(durSec), color = QaColors.muted, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    PeerName(s.peerName)
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(
                            onClick = { CallController.toggleMute() },
                            modifier = Modifier.weight(1f),
                        ) { Text(if (s.muted) "🔇 Unmute" else "🎙 Mute") }
                        Button(
                            onClick = { CallController.hangup("ended") },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = QaColors.bad),
                        ) { Text("Hang up") }
                    }
                }
                CallStatus.ENDED -> {
                    Header("☎ Call ended", QaColors.muted)
                    // This shows the stored endedSecs instead of the live tick. The peer name is
                    // printed as is here, without the blank fallback that PeerName applies.
                    Text("${s.peerName} · ${fmtDur(s.endedSecs)}",
                        color = QaColors.muted, fontSize = 13.sp)
                }
                CallStatus.IDLE -> {}
            }
        }
    }
}

@Composable
private fun Header(text: String, color: Color, modifier: Modifier = Modifier, alpha: Float = 1f) {
    Text(
        text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = modifier.alpha(alpha),
    )
}

@Composable
private fun PeerName(s: String) {
    // A blank peer name is shown as an em dash.
    Text(
        s.ifBlank { "—" },
        color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 2.dp),
    )
}

// ────────────────────────────────────────────────────────────
// Recent calls list, fetched once per composition.
// ────────────────────────────────────────────────────────────

@Composable
fun RecentCallsList() {
    // A null value means still loading. An empty list covers both a failed fetch and no calls, and
    // the two cases are not told apart.
    val rows = remember { mutableStateOf<List<CallLogRow>?>(null) }
    // Keyed on Unit, so the fetch runs once while this composable stays in composition. Leaving
    // and coming back fetches again.
    LaunchedEffect(Unit) {
        // A thrown exception, a non-success response, a null body and a decode failure each end in
        // an empty list.
        val r = runCatching { Net.api.callRecent() }.getOrNull()
        rows.value = if (r != null && r.isSuccessful) {
            r.body()?.let {
                runCatching { Net.json.decodeFromJsonElement(CallRecentResp.serializer(), it).calls }
                    .getOrElse { emptyList() }
            } ?: emptyList()
        } else emptyList()
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        val v = rows.value
        if (v == null) {
            Text("Loading recent calls…", color = QaColors.muted, fontSize = 12.sp)
            return@Column
        }
        if (v.isEmpty()) {
            Text("No recent calls.", color = QaColors.muted, fontSize = 12.sp)
            return@Column
        }
        v.forEach { r -> CallRow(r) }
    }
}

@Composable
private fun CallRow(r: CallLogRow) {
    // Status is checked before direction, so a missed or declined outgoing call shows its status
    // icon, not the arrow. Any direction other than "out" gets the incoming arrow.
    val icon = when {
        r.status == "missed" -> "📵"
        r.status == "declined" -> "🚫"
        r.direction == "out" -> "↗"
        else -> "↘"
    }
    // A positive duration wins over status. A missed call with zero duration shows " · missed",
    // and any other zero-duration row shows nothing extra.
    val durTxt = when {
        r.duration_sec > 0 -> " · ${fmtDur(r.duration_sec)}"
        r.status == "missed" -> " · missed"
        else -> ""
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 15.sp)
        Spacer(Modifier.width(8.dp))
        // The name falls back to the raw peer value when peer_name is blank, and the weight leaves
        // room for the timestamp at the end.
        Text(
            "${r.peer_name.ifBlank { r.peer }}$durTxt",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        // The timestamp is shown exactly as received, with no formatting here.
        Text(r.created_at_h, color = QaColors.muted, fontSize = 11.sp)
    }
}
