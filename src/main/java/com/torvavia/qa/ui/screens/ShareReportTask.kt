/*
 * Shares a run's report, keyed by the run's id and suite name, and then ends the sharing state.
 */
package com.torvavia.qa.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Run
import com.torvavia.qa.ui.shareReportDocument

internal suspend fun shareReportTask(ctx: Context, run: Run, sharingState: MutableState<Boolean>, msgState: MutableState<String>) {
    val m = shareReportDocument(ctx, "run", run.id, run.suite_name)
    // sharingState is cleared once the call returns, whatever it yields; a null result keeps the
    // current message.
    sharingState.value = false; if (m != null) msgState.value = m
}
