/*
 * Renders the body of one requirement card: an id and status row, the title, an app/case/bug
 * summary row, then a coverage bar with its percentage. It emits these as siblings straight into
 * the caller's layout, so the caller's container decides how they stack.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Requirement
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.theme.QaColors

@Composable
internal fun RequirementCardContent(r: Requirement) = with(r) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Zero-pads the id to four digits, so id 7 shows as REQ-0007; ids above 9999 print all
        // their digits.
        Text("REQ-%04d".format(id), color = QaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Only the exact status "approved" gets the pass style; every other value gets skip.
        Pill(status, if (status == "approved") "pass" else "skip")
        if (gap) Pill("⚠ gap", "fail")
    }
    Text(title, modifier = Modifier.padding(top = 4.dp), fontWeight = FontWeight.SemiBold)
    Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Text(appName(app), color = QaColors.muted, fontSize = 12.sp)
        Text("$case_count case(s)", color = QaColors.muted, fontSize = 12.sp)
        if (open_issue_count > 0) Text("$open_issue_count open bug(s)", color = QaColors.bad, fontSize = 12.sp)
    }
    Spacer(Modifier.height(6.dp))
    CoverageBar(coverage_pct)
    // %.0f rounds to a whole number, so 66.7 shows as "67% covered"; %% prints a literal percent
    // sign.
    Text("%.0f%% covered".format(coverage_pct), modifier = Modifier.padding(top = 2.dp), color = QaColors.muted, fontSize = 11.sp)
}
