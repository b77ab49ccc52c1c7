/*
 * Packages one item's run request as a no-argument callback, so a card can trigger runMyWorkCase
 * without holding scope, busyId, onRun or msg itself.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.MyWorkItem
import kotlinx.coroutines.CoroutineScope

class RunAssignedCaseAction(
    private val w: MyWorkItem,
    private val scope: CoroutineScope,
    private val busyId: MutableIntState,
    private val onRun: (Int) -> Unit,
    private val msg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        runMyWorkCase(scope, busyId, onRun, msg, w.feature_id)
    }
}
