package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.DiffItem
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

// The action button used in the diff dialog and the row that draws a single diff item
// with its status pill, case number, name and detail.

@Composable
private fun diffDialogAction(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Close") }
}

@Composable
private fun DiffItemRow(item: DiffItem, status: String) {
    // Only "added" and "removed" get their own tones; any other status, including unexpected
    // strings, falls back to "warn".
    val tone = when (status) { "added" -> "pass"; "removed" -> "fail"; else -> "warn" }
    QaCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pill(status, tone)
            // A caseId of 0 hides the case label. Otherwise the id is zero-padded to four digits,
            // so 7 shows as "TC-0007", while 12345 prints in full.
            if (item.caseId != 0) Text("TC-" + "%04d".format(item.caseId),
                fontSize = 11.sp, fontWeight = FontWeight.Bold, color = QaColors.accent)
        }
        // Empty name or detail omits that line entirely.
        if (item.name.isNotEmpty()) Text(item.name, fontSize = 13.sp,
            modifier = Modifier.padding(top = 2.dp))
        if (item.detail.isNotEmpty()) Text(item.detail, fontSize = 12.sp, color = QaColors.muted)
    }
}
