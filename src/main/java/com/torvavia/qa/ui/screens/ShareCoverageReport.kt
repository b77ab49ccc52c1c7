package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.ui.shareReportDocument

/** Shares the coverage report document, then shows the returned message, if any. */
suspend fun shareCoverageReport(
    ctx: android.content.Context,
    sharing: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    val summary = shareReportDocument(ctx, "coverage", 0, "coverage")
    // Cleared whether or not a message came back; a null result leaves msg unchanged.
    sharing.value = false
    if (summary != null) msg.value = summary
}
