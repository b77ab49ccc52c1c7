/*
 * Renders one milestone as a header row with a status pill and name, then a muted progress line,
 * optional notes, and, for admins only, action buttons. The buttons pass the caller's coroutine
 * scope and the shared milestone-list state to the close, reopen or delete action, so one state
 * holder backs every row.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Milestone
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MilestoneRowContent(
    mm: Milestone,
    me: WhoAmI,
    scope: CoroutineScope,
    ms: MutableState<List<Milestone>?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the exact status "open" gets the "warn" style; any other status shows as "pass".
        Pill(mm.status, if (mm.status == "open") "warn" else "pass")
        // The version follows after a space only when non-empty, so "Beta" with version "2" reads
        // "Beta 2".
        Text("${mm.name}${if (mm.version.isNotEmpty()) " ${mm.version}" else ""}", fontWeight = FontWeight.SemiBold)
    }
    // A negative days_left shows as overdue, so -3 reads "3d overdue"; null leaves that part out.
    val p = mm.progress
    Text(
        "coverage ${p.coverage_pct}% · ${p.approved}/${p.total} approved" +
            (if (mm.due_date.isNotEmpty()) " · due ${mm.due_date}" else "") +
            (mm.days_left?.let { d -> if (d < 0) " · ${-d}d overdue" else " · ${d}d left" } ?: ""),
        color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
    )
    if (mm.notes.isNotEmpty()) Text(mm.notes, fontSize = 13.sp,
        modifier = Modifier.padding(top = 2.dp))
    if (me.isAdmin) {
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any status other than "open" offers Re-open instead of Close.
            if (mm.status == "open") OutlinedButton({
                // The list reloads after the call, so the row reflects the server's state.
                closeMilestoneAction(scope, mm, ms) }) { Text("Close") }
            else OutlinedButton({
                reopenMilestoneAction(scope, mm, ms) }) { Text("Re-open") }
            TextButton({
                deleteMilestoneAction(scope, mm, ms) }) { Text("Delete", color = QaColors.bad) }
        }
    }
}
