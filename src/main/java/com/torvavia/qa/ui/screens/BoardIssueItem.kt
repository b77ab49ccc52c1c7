/*
 * Renders one issue as a clickable board card. Tapping the card stores the issue in the shared
 * moving state, while the Open button passes the issue id to onOpen. Severity chooses the pill
 * style, and an approved fix adds a second pill.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

@Composable
internal fun BoardIssueItem(scope: LazyItemScope, index: Int, items: List<Issue>, moving: MutableState<Issue?>, me: WhoAmI, onOpen: (Int) -> Unit) {
    val iss = items[index]
    // Clicking the card only records this issue in moving; opening happens through the button
    // below.
    QaCard(Modifier.clickable { moving.value = iss }) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // critical and high map to fail, medium to warn, and any other value, including an
            // empty one, to skip.
            Pill(iss.severity, when (iss.severity) { "critical", "high" -> "fail"; "medium" -> "warn"; else -> "skip" })
            if (iss.fix_approved == 1) Pill("fix ✓", "pass")
        }
        Text("#${iss.id} ${iss.title}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        Text("${appName(iss.app)} · ${iss.platform}", color = QaColors.muted, fontSize = 11.sp)
        // Only admins see this line, and only when the issue has a non-empty assignee.
        if (me.isAdmin && iss.assignee.isNotEmpty()) Text("→ ${iss.assignee}", color = QaColors.muted, fontSize = 11.sp)
        TextButton(onClick = { onOpen(iss.id) }, modifier = Modifier.padding(top = 2.dp),
            content = BoardScreenLabels.openButtonLabel)
    }
}
