/*
 * Shows a Compose screen that compares one test case's results across test configurations. On
 * first composition it fetches the configuration list, selects every configuration, and, when
 * started with featureId 0, also fetches the cases for a picker. Tapping chips toggles config ids
 * in a shared selection list. Compare sends the current case id and the comma-joined selection to
 * the compare endpoint and stores the response in grid state. The grid is then drawn as a
 * horizontally scrollable table whose columns follow the response's configs and whose cells are
 * looked up by config id.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.CompareResp
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.TestConfig
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Grid of one test case's verdicts across the selected configurations; featureId 0 shows a case picker.
@Composable
fun CompareScreen(featureId: Int, onBack: () -> Unit) {
    // Kept as a State object, not only a delegate, so it can be handed to the picker item content,
    // while fid reads and writes the same value here.
    val fidState = remember { mutableStateOf(featureId) }
    var fid by fidState
    var configs by remember { mutableStateOf<List<TestConfig>>(emptyList()) }
    val selected = remember { mutableStateListOf<Int>() }
    var features by remember { mutableStateOf<List<Feature>?>(null) }
    // Held as a State object for the same reason as fidState: the picker items receive it
    // directly.
    val gridState = remember { mutableStateOf<CompareResp?>(null) }
    var grid by gridState
    var loading by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Needs a coroutine scope from the caller because the network call is suspending; loading and
    // msg are set before launch so the button disables at once.
    fun loadGrid(scope: CoroutineScope) {
        if (fid == 0) { msg = "Pick a test case first."; return }
        loading = true; msg = ""
        scope.launch {
            // Selected ids [3, 7] become "3,7"; an empty selection sends an empty string.
            val cfgParam = selected.joinToString(",")
            // A thrown exception and a null body both end as null, so either one leads to the
            // error message.
            val r = runCatching { Net.api.runsCompare(fid, cfgParam).body() }.getOrNull()
            loading = false
            if (r != null) grid = r else msg = "Could not load the comparison grid."
        }
    }

    // Keyed on Unit, so this runs once per entry into composition, not when fid changes.
    LaunchedEffect(Unit) {
        configs = runCatching { Net.api.configs().body()?.configs }.getOrNull() ?: emptyList()
        // Every fetched configuration starts selected; a failed fetch leaves the selection empty.
        selected.clear(); selected.addAll(configs.map { it.id })
        // Cases are fetched only when no case id was given at launch.
        if (fid == 0) features = runCatching { Net.api.features().body()?.features }.getOrNull() ?: emptyList()
    }

    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp)
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Config comparison", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Same case run across configurations — spot config-specific regressions",
            color = QaColors.muted, fontSize = 12.sp)
        if (msg.isNotEmpty()) Text(msg, color = QaColors.bad, fontSize = 13.sp,
            modifier = androidx.compose.ui.Modifier.padding(top = 4.dp))

        // Tests the original parameter, not fid, so the picker stays visible after a case is
        // chosen from it.
        if (featureId == 0) {
            Spacer(Modifier.height(8.dp))
            // While cases are still null, this returns from the Column, so the chips, Compare
            // button and grid are not drawn until the fetch finishes.
            val fl = features ?: run { Loading(); return@Column }
            QaCard {
                Text("Test case", fontWeight = FontWeight.SemiBold)
                LazyColumn(modifier = androidx.compose.ui.Modifier.height(180.dp),
                           verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(fl.size, contentType = ItemContentTypeOf(ItemContentTypeNone, fl)) {
                        CompareItemContent(fl, fidState, gridState).invoke(this, it)
                    }
                }
            }
        }

        if (configs.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Configurations", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(modifier = androidx.compose.ui.Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                for (c in configs) {
                    // A filled Button marks a selected config; tapping it removes the id, and
                    // tapping an outlined one adds it back.
                    if (selected.contains(c.id)) {
                        Button(onClick = { selected.remove(c.id) }) {
                            // A config without a name shows as its id, e.g. "#12".
                            Text(c.name.ifEmpty { "#${c.id}" }, fontSize = 12.sp)
                        }
                    } else {
                        OutlinedButton(onClick = { selected.add(c.id) }) {
                            Text(c.name.ifEmpty { "#${c.id}" }, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Button(onClick = { loadGrid(scope) }, enabled = !loading && fid != 0) { Text("Compare") }

        val g = grid
        // Returning here hides any earlier grid while a new one loads.
        if (loading) { Spacer(Modifier.height(12.dp)); Loading(); return@Column }
        if (g != null) {
            Spacer(Modifier.height(12.dp))
            // Returning here also skips the bottom spacer.
            if (g.cases.isEmpty()) {
                Text("No results for this selection.", color = QaColors.muted)
                return@Column
            }
            Column(modifier = androidx.compose.ui.Modifier.horizontalScroll(rememberScrollState())) {
                // header
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The 150 dp case column and 120 dp config columns match the row widths below,
                    // keeping header and cells aligned.
                    Text("Case", fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = androidx.compose.ui.Modifier.width(150.dp))
                    for (c in g.configs) {
                        Text(c.name.ifEmpty { "#${c.id}" }, fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = androidx.compose.ui.Modifier.width(120.dp).padding(horizontal = 4.dp))
                    }
                }
                Spacer(Modifier.height(4.dp))
                for (c in g.cases) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = androidx.compose.ui.Modifier.padding(vertical = 4.dp)) {
                        // An unnamed case shows its padded id, e.g. feature_id 42 becomes
                        // "TC-0042".
                        Text(c.name.ifEmpty { "TC-%04d".format(c.feature_id) },
                            fontSize = 12.sp, modifier = androidx.compose.ui.Modifier.width(150.dp))
                        for (cf in g.configs) {
                            // Cells are keyed by the config id as a string, so config 5 is looked
                            // up as "5"; a missing key gives null.
                            val v = c.cells[cf.id.toString()]
                            // tcVerdict turns the cell value into the label and kind that Pill
                            // draws.
                            val (lbl, kind) = tcVerdict(v)
                            Row(modifier = androidx.compose.ui.Modifier.width(120.dp).padding(horizontal = 4.dp)) {
                                Pill(lbl, kind)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}
