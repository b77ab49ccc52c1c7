/*
 * Fetches the run list once and shows a card per run, tapping one passes its id to onOpen.
 * produceState holds null until the request finishes, so null means still loading and an empty
 * list means nothing to show. Each card builds its status row from the run's suite id, status and
 * admin status, then its suite name and step counts.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.RunSummary
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.runVerdict
import com.torvavia.qa.ui.theme.QaColors

/** Lists past runs with their verdict and approval status. */
@Composable
fun RunsScreen(onOpen: (Int) -> Unit, onBack: () -> Unit) {
    // The producer runs once when the screen enters composition, so the list is not refetched on
    // recomposition.
    val runs by produceState<List<RunSummary>?>(null) {
        // A thrown error, a null body or null runs all become an empty list, so a failed fetch
        // shows "No runs yet." rather than an error.
        value = runCatching { Net.api.runs().body()?.runs }.getOrNull() ?: emptyList()
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("Runs & Reports", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))

        // While runs is null this returns early after Loading(), leaving the Back button and title
        // visible above it.
        val list = runs ?: return Loading()
        if (list.isEmpty()) {
            Text("No runs yet.", color = QaColors.muted)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list) { r ->
                    QaCard(modifier = Modifier.clickable { onOpen(r.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("#${r.id}", color = QaColors.accent, fontWeight = FontWeight.Bold)
                            // Feature suites also show a zero-padded test case label
                            if (r.suite_id.startsWith("feature-")) {
                                // For example, "feature-12" gives 12 and shows TC-0012; a
                                // non-numeric suffix gives null and shows TC-0000.
                                val fid = r.suite_id.removePrefix("feature-").toIntOrNull()
                                Text("TC-" + "%04d".format(fid ?: 0), color = QaColors.accent, fontSize = 12.sp)
                            }
                            val v = runVerdict(r.status)
                            Pill(v.first, v.second)
                            // Only "approved" gets the pass style; any other non-empty admin
                            // status gets warn.
                            if (r.admin_status.isNotEmpty()) Pill(r.admin_status, if (r.admin_status == "approved") "pass" else "warn")
                        }
                        Text(r.suite_name, Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold)
                        Text("${r.answered}/${r.total_steps} steps · ${r.fails} fail(s) · ${r.tester}", color = QaColors.muted, fontSize = 12.sp)
                    }
                }
                // Trailing space so the last card does not sit flush against the list's bottom
                // edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}
