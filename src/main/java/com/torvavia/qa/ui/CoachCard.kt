/*
 * Shows a bottom-anchored coaching card that points a non-admin user at their next case, using
 * shared state read from Coach. Nothing is drawn for admins, when Coach.data is null or while
 * Coach.snoozed() is true. Otherwise Coach.data supplies the title, case line, message and daily
 * tally, and every button calls Coach.dismiss().
 */
package com.torvavia.qa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.theme.QaColors

@Composable
fun CoachHost(me: WhoAmI, onOpenCase: (Int) -> Unit) {
    if (me.isAdmin) return
    val data = Coach.data ?: return
    if (Coach.snoozed()) return
    val next = data.next
    // A missing next case is checked before celebrateMode, so the caught-up title wins even when
    // celebrating.
    val title = when {
        next == null -> "🎉 All caught up"
        Coach.celebrateMode -> "🎉 Nice work — here's your next"
        else -> "🎯 Your next case"
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        QaCard(Modifier.padding(12.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (next != null) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pill and its spacer appear only for a non-blank tcNo, and the name is
                    // cut to its first 56 characters.
                    if (next.tcNo.isNotBlank()) { Pill(next.tcNo, "accent"); Spacer(Modifier.width(8.dp)) }
                    Text(next.name.take(56), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // The whole if-expression is the right operand of +, so app "Billing" with reason
                // "retest" gives "Billing · ↩ retest — read the note first". A blank app with any
                // other reason gives an empty string, and the line is skipped.
                val whereAt = next.app + if (next.reason == "retest") " · ↩ retest — read the note first" else ""
                if (whereAt.isNotBlank()) Text(whereAt, color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            }
            if (data.message.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(data.message, fontSize = 13.sp)
            }
            if (data.doneToday > 0) {
                Spacer(Modifier.height(4.dp))
                // The cheer is appended only when non-blank, so doneToday 3 with no cheer reads "✅
                // 3 done today".
                Text("✅ ${data.doneToday} done today${if (data.cheer.isNotBlank()) " · ${data.cheer}" else ""}",
                    color = QaColors.ok, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (next != null) {
                    // The case is opened through onOpenCase before the card is dismissed.
                    Button(onClick = {
                        onOpenCase(next.featureId); Coach.dismiss()
                    }) { Text(if (next.tcNo.isNotBlank()) "▶ Start ${next.tcNo}" else "▶ Start") }
                    TextButton(onClick = { Coach.dismiss() }) { Text("✕") }
                } else Button(onClick = { Coach.dismiss() }) { Text("OK") }
            }
        }
    }
}
