/*
 * Renders one retest row: it fetches the item by index, computes a busy flag from shared busyId,
 * and gives MyWorkCard remembered retest open and run actions.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torvavia.qa.data.MyWorkItem
import kotlinx.coroutines.CoroutineScope

class MyWorkRetestItemContent(
    private val items: List<MyWorkItem>,
    private val onOpenCase: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val onRun: (Int) -> Unit,
    private val busyId: MutableIntState,
    private val msg: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val w = items[index]
        // A busyId of zero means idle, and any other value marks this row busy.
        val busy = readBusyId(busyId) != 0
        val openAction = remember(onOpenCase, w) { OpenRetestCaseAction(onOpenCase, w) }
        // The action is keyed on scope, onRun and the item, so busyId and msg stay as first
        // captured.
        val runAction = remember(scope, onRun, w) { RunRetestCaseAction(w, scope, busyId, onRun, msg) }
        MyWorkCard(w, busy, openAction, runAction)
    }
}
