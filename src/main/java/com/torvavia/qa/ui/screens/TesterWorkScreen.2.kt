package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TwTesterSummary
import com.torvavia.qa.data.TwWorkItem
import com.torvavia.qa.data.parseTwItems
import com.torvavia.qa.data.parseTwSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun testerSummaries(state: MutableState<List<TwTesterSummary>>): List<TwTesterSummary> {
    return state.value
}

private fun workItems(state: MutableState<List<TwWorkItem>>): List<TwWorkItem> {
    return state.value
}

private fun tester(state: MutableState<String>): String {
    return state.value
}

private fun status(state: MutableState<String>): String {
    return state.value
}

private fun days(state: MutableState<Int>): Int {
    return state.value
}

private fun setDays(state: MutableState<Int>, i: Int) {
    state.value = i
}

fun selectedIds(state: MutableState<Set<Int>>): Set<Int> {
    return state.value
}

fun currentSelectedIds(state: MutableState<Set<Int>>): Set<Int> {
    return state.value
}

private fun dialogTitle(state: MutableState<String>): String {
    return state.value
}

private fun dialogMessage(state: MutableState<String>): String {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun showResult(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowResult(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun resultDialog(state: MutableState<TwResultDlg>): TwResultDlg {
    return state.value
}

/**
 * Refreshes the tester summaries, then the work list, then trims the selection, all in one
 * coroutine on the given scope.
 */
private fun reload(
    scope: CoroutineScope,
    days: MutableState<Int>,
    testers: MutableState<List<TwTesterSummary>>,
    tester: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<TwWorkItem>>,
    selected: MutableState<Set<Int>>,
) {
    scope.launch {
        // A throwing call yields null instead of ending the coroutine, so the work list still
        // loads when the summary fails.
        val sums = runCatching {
            Net.api.testerWorkSummary(days.value).body()
        }.getOrNull()
        setTesterSummaries(testers, parseTwSummary(sums))

        val work = runCatching {
            // Reads days again, so a change made between the two requests gives summaries and
            // items for different ranges.
            Net.api.testerWork(
                tester = tester.value,
                status = status.value,
                days = days.value,
            ).body()
        }.getOrNull()
        val list = parseTwItems(work)
        setWorkItems(items, list)

        // Keep selection only for loaded signed-off rows.
        val valid = list.filter { it.status == "signed_off" && it.id > 0 }.map { it.id }.toSet()
        // An empty loaded list clears the selection, and ids of zero or below are always dropped.
        setSelectedIds(selected, selectedIds(selected).intersect(valid))
    }
}
