package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the baselines of the selected app. The list is null while loading; a failed request
// gives an empty list. The master baseline is added when the list does not already hold it.
private fun reload(scope: CoroutineScope, appId: MutableState<String>, list: MutableState<List<Baseline>?>) {
    if (appId.value.isEmpty()) {
        list.value = emptyList()
        return
    }
    // Null marks loading until the request finishes.
    list.value = null
    scope.launch {
        // A thrown error or a missing body both become null, which ends as an empty list.
        val resp = runCatching { Net.api.baselines(appId.value).body() }.getOrNull()
        val baselines = resp?.baselines ?: emptyList()
        // The master is added only when no entry has its id, so the list never shows it twice.
        val master = resp?.master?.takeIf { m -> baselines.none { it.id == m.id } }
        // Sorting by id descending also puts the added master in id order, not always first.
        list.value = (listOfNotNull(master) + baselines).sortedByDescending { it.id }
    }
}

@Composable
private fun NewBaselineTitle(appId: MutableState<String>) {
    Text("New baseline \u00b7 " + appName(appId.value))
}

@Composable
private fun NewBaselineFields(name: MutableState<String>, note: MutableState<String>, error: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(value = note.value, onValueChange = { note.value = it }, label = { Text("Description") })
        if (error.value.isNotEmpty()) {
            Text(error.value, color = QaColors.bad, fontSize = 12.sp)
        }
    }
}

@Composable
private fun NewBaselineButton(
    scope: CoroutineScope,
    appId: MutableState<String>,
    name: MutableState<String>,
    note: MutableState<String>,
    error: MutableState<String>,
    showNew: MutableState<Boolean>,
    list: MutableState<List<Baseline>?>,
) {
    // The lambda holds the state objects, not their values, so only a new scope needs a new
    // lambda.
    val onClick = remember(scope) { { saveBaseline(scope, appId, name, note, error, showNew, list) } }
    Button(onClick = onClick) { Text("Create") }
}
