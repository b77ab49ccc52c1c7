/*
 * Shows a back link and three diagnostic forms: an HTTP probe, a TLS certificate check and a DNS
 * lookup. Each form keeps its own input and output state, posts a small JSON body through Net.api
 * when its button is pressed, and shows the reply as monospace text. The button first sets the
 * output to "…", then a coroutine replaces it with the formatted reply. Any thrown error becomes
 * "request failed".
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Renders the given keys as "key: value" lines; falls back to the raw JSON when none are present.
private fun pretty(o: JsonObject?, keys: List<String>): String {
    // o is null when the call threw or gave no body.
    if (o == null) return "request failed"
    return keys.mapNotNull { k ->
        val v = o[k] ?: return@mapNotNull null
        // jsonPrimitive throws for arrays and objects, so those are shown as their JSON text. For
        // example, "status": 200 becomes "status: 200".
        val s = try { v.jsonPrimitive.content } catch (e: Throwable) { v.toString() }
        // Keys whose value is an empty string are skipped like missing ones.
        if (s.isNotEmpty()) "$k: $s" else null
    }.joinToString("\n").ifEmpty { o.toString().take(600) }
}

@Composable
fun ToolsScreen(onBack: () -> Unit) {
    // The URL field starts prefilled and is sent untrimmed, unlike the two host fields.
    var probeUrl by remember { mutableStateOf("https://") }
    var probeOut by remember { mutableStateOf("") }
    var tlsHost by remember { mutableStateOf("") }
    var tlsOut by remember { mutableStateOf("") }
    var dnsHost by remember { mutableStateOf("") }
    var dnsOut by remember { mutableStateOf("") }
    // Coroutines launched here are cancelled when this screen leaves the composition.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp)) {
        TextButton(onClick = onBack) { Text("← Dashboard") }
        Text("Tools", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Fleet-domain allowlisted diagnostics", color = QaColors.muted, fontSize = 12.sp)

        SectionTitle("🌐 HTTP probe")
        QaCard {
            OutlinedTextField(probeUrl, { probeUrl = it }, modifier = Modifier.fillMaxWidth(), label = { Text("URL") }, singleLine = true)
            // The "…" placeholder stays until the reply arrives. Each click starts a new request,
            // and whichever finishes last sets the text.
            Button(onClick = {
                probeOut = "…"
                scope.launch {
                    // Every Throwable from the call or body() is turned into null, which pretty
                    // renders as "request failed".
                    val o = try {
                        Net.api.toolProbe(buildJsonObject { put("url", probeUrl) }).body()
                    } catch (e: Throwable) { null }
                    // The order of this list sets the order of the output lines.
                    probeOut = pretty(o, listOf("url", "final_url", "status", "latency_ms", "error"))
                }
            }, modifier = Modifier.padding(top = 8.dp)) { Text("Probe") }
            // The result area is hidden until the first click, because the output starts empty.
            if (probeOut.isNotEmpty()) Text(probeOut, modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }

        SectionTitle("🔐 TLS certificate")
        QaCard {
            OutlinedTextField(tlsHost, { tlsHost = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
            Button(onClick = {
                tlsOut = "…"
                scope.launch {
                    val o = try {
                        Net.api.toolTls(buildJsonObject { put("host", tlsHost.trim()) }).body()
                    } catch (e: Throwable) { null }
                    // TLS replies are formatted with the same pretty rules as the probe.
                    tlsOut = pretty(o, listOf("host", "days_left", "expires", "issuer", "ok", "error"))
                }
            }, modifier = Modifier.padding(top = 8.dp)) { Text("Inspect") }
            if (tlsOut.isNotEmpty()) Text(tlsOut, modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }

        SectionTitle("🧭 DNS lookup")
        QaCard {
            OutlinedTextField(dnsHost, { dnsHost = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Host") }, singleLine = true)
            Button(onClick = {
                dnsOut = "…"
                scope.launch {
                    val o = try {
                        Net.api.toolDns(buildJsonObject { put("host", dnsHost.trim()) }).body()
                    } catch (e: Throwable) { null }
                    // The DNS reply is formatted by hand. The host is the field's current text,
                    // which may have been edited since the click. ips is printed as raw JSON, or
                    // "[]" when missing, and a string error keeps its JSON quotes.
                    dnsOut = if (o == null) "request failed"
                    else "host: ${dnsHost.trim()}\nips: ${o["ips"]?.toString() ?: "[]"}" +
                        (o["error"]?.let { "\nerror: $it" } ?: "")
                }
            }, modifier = Modifier.padding(top = 8.dp)) { Text("Resolve") }
            if (dnsOut.isNotEmpty()) Text(dnsOut, modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        // Adds space below the last card.
        Spacer(Modifier.height(24.dp))
    }
}
