/*
 * Loads the tester credit ledger once and shows a back button, a heading, then one of three
 * states: a loading indicator, a message, or a ranked list. The LaunchedEffect fills rows and
 * possibly error, and the when block reads both to choose what to draw. A null rows value means
 * the request has not finished. A non-null but empty list shows the error text if one was set,
 * otherwise the empty-ledger hint.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.CreditRow
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import com.torvavia.qa.data.parseCreditRows
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.theme.QaColors

/**
 * Positions 0 to 2 get medal emoji; any later index is shown 1-based, so i = 3 gives "4.".
 */
private fun medal(i: Int) = when (i) { 0 -> "🥇"; 1 -> "🥈"; 2 -> "🥉"; else -> "${i + 1}." }

/**
 * Worked values: 12.34 becomes round(123.4) = 123, which is 12.3, shown as "12.3"; 12.96 becomes
 * round(129.6) = 130, which is 13.0, shown as "13".
 */
private fun fmtCredits(v: Double): String {
    // One decimal place; whole numbers are shown without a fraction.
    val r = Math.round(v * 10.0) / 10.0
    // r equals its floor only when the fraction is zero, so toLong loses nothing there.
    return if (r == Math.floor(r)) r.toLong().toString() else r.toString()
}

@Composable
fun CreditsScreen(onBack: () -> Unit) {
    // null means loading; any list, even an empty one, means the load has ended.
    var rows by remember { mutableStateOf<List<CreditRow>?>(null) }
    // Stays empty on success, so only failures replace the default empty-ledger message.
    var error by remember { mutableStateOf("") }

    // Keyed on Unit, so this runs once while the screen stays composed. A thrown request leaves
    // resp null and gives an empty list with its own error in place of the empty-ledger text.
    LaunchedEffect(Unit) {
        // runCatching turns any thrown exception into a null response.
        val resp = runCatching { Net.api.testerCredits() }.getOrNull()
        // A successful response with a null body also yields an empty list and leaves error empty.
        rows = if (resp != null && resp.isSuccessful) resp.body()?.let(::parseCreditRows) ?: emptyList() else emptyList()
        if (resp != null && !resp.isSuccessful) error = resp.errorText()
        if (resp == null) error = "Could not load the credits."
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Dashboard") }
        Text("🏅 Tester credits", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Credits reward correct, efficient work — one award per approved case.",
            color = QaColors.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))

        // Copied into a local because a delegated state property cannot be smart-cast after the
        // null check.
        val list = rows
        when {
            list == null -> Loading()
            list.isEmpty() -> Text(
                error.ifEmpty { "No credits awarded yet. Approve executed cases to start the ledger." },
                color = QaColors.muted,
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rank comes only from list position, so the order the list arrives in decides who
                // gets each medal.
                itemsIndexed(list) { i, r ->
                    Row(
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                            .padding(11.dp),
                    ) {
                        Text(medal(i), Modifier.width(34.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Column(Modifier.weight(1f)) {
                            // A blank name, whether empty or only whitespace, falls back to the
                            // email.
                            Text(r.agent_name.ifBlank { r.agent_email }, fontWeight = FontWeight.SemiBold)
                            // Plural suffix is dropped only for exactly 1, so 0 reads "0 approved
                            // cases".
                            Text(
                                "${r.cases_approved} approved case${if (r.cases_approved == 1) "" else "s"}",
                                color = QaColors.muted,
                                fontSize = 12.sp,
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // Converted to Double so fmtCredits applies its one-decimal rounding.
                            Text(fmtCredits(r.total_credits.toDouble()), color = QaColors.ok, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                            Text("credits", fontSize = 11.sp)
                        }
                    }
                }
                // Footer sits after the last row and appears only when at least one row exists.
                item {
                    Text(
                        "Awards are recorded when you approve a case and are never taken back. " +
                            "Standing is a reward ledger, not a productivity score.",
                        color = QaColors.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}
