/*
 * Shows the guided suites fetched from the server, grouped under category headers, and lets the
 * user start a run of one. The list starts as null, which shows a loading indicator. It becomes an
 * empty list if the request throws or returns no body, so a failed fetch looks the same as "No
 * suites available." Pressing "Run suite" sends a start request in a coroutine from
 * rememberCoroutineScope and passes the new run id to onRun. Any failure only sets the red message
 * line.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Suite
import com.torvavia.qa.data.SuiteRunReq
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

@Composable
fun SuitesScreen(me: WhoAmI, onRun: (Int) -> Unit, onBack: () -> Unit) {
    // produceState has no keys, so the fetch runs once when the screen enters composition. Null
    // means still loading, which is kept distinct from an empty result.
    val suites by produceState<List<Suite>?>(null) {
        value = runCatching { Net.api.suites().body()?.suites }.getOrNull() ?: emptyList()
    }
    // An empty string hides the red message line.
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← QA home") }
        Text("Guided suites", fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text("Seeded step-by-step checklists — run with the same wizard as test cases",
            color = QaColors.muted, fontSize = 12.sp)
        if (msg.isNotEmpty()) Text(msg, color = QaColors.bad, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))

        // A property delegated with by cannot be smart cast, so the local val lets the null and
        // empty checks below narrow its type.
        val list = suites
        if (list == null) Loading()
        else if (list.isEmpty()) Text("No suites available.", color = QaColors.muted)
        else {
            // Suites without a category are listed under "General".
            val grouped = list.groupBy { it.category.ifEmpty { "General" } }
            // groupBy keeps categories in order of first appearance and rows in server order. For
            // example, suites A("Smoke"), B(""), C("Smoke") give a Smoke header with A and C, then
            // a General header with B.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                grouped.forEach { (category, rows) ->
                    item {
                        Text(category, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                            modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
                    }
                    items(rows.size) { index ->
                        val suite = rows[index]
                        QaCard {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(suite.name, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.weight(1f))
                                if (suite.custom) Pill("custom", "accent")
                            }
                            Text("${suite.steps.size} step(s) · ~${suite.est_minutes}m",
                                color = QaColors.muted, fontSize = 12.sp,
                                modifier = Modifier.padding(top = 2.dp))
                            Button(
                                onClick = {
                                    scope.launch {
                                        val r = runCatching {
                                            // The runner name falls back to the email when the
                                            // user's name is empty.
                                            Net.api.startSuiteRun(SuiteRunReq(suite.id, me.name.ifEmpty { me.email }))
                                        }.getOrNull()
                                        val run = r?.body()
                                        // A run only starts when the status is successful and the
                                        // body parsed. A thrown exception, a non-2xx response or a
                                        // missing body all fall through to the message.
                                        if (r?.isSuccessful == true && run != null) onRun(run.id)
                                        else msg = "Could not start the suite run."
                                    }
                                },
                                modifier = Modifier.padding(top = 6.dp)
                            ) { Text("Run suite") }
                        }
                    }
                }
                // Trailing space below the last card.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}
