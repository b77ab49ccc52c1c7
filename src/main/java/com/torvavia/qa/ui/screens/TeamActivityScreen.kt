/*
 * Renders a screen of tester activity per day, with a summary for today and any idle alerts. Two
 * produceState loaders fetch the day rows and the idle alerts from Net.api, and any failure or
 * missing body becomes an empty list. A null days value shows Loading, and an empty list shows a
 * message. Otherwise the rows are grouped by day, newest first, and a LazyColumn shows today's
 * stat tiles, an optional alert card, then a header and one card per tester for each day. Rows
 * count as today only when their day string equals istToday's yyyy-MM-dd output.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.IdleAlert
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TeamDay
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.data.parseIdleAlerts
import com.torvavia.qa.ui.Loading
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.StatTile
import com.torvavia.qa.ui.theme.QaColors
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** IST calendar day (yyyy-MM-dd). */
fun istToday(): String {
    // Fields are read in the Asia/Kolkata zone, so near midnight the result can differ from the
    // device's local date.
    val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
    // Calendar.MONTH is zero-based, hence the +1, so month index 2 becomes "03"; Locale.ROOT keeps
    // the digits ASCII whatever the device locale.
    return "%04d-%02d-%02d".format(Locale.ROOT, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}

/**
 * Team activity grouped per day (last 7 days, latest first), with today's
 * summary on top: how many active today, how many clocked in, total working time.
 */
@Composable
fun TeamActivityScreen(onBack: () -> Unit) {
    // Null means not loaded yet and keeps Loading on screen; a failed call, a null body or missing
    // days all give an empty list instead.
    val days by produceState<List<TeamDay>?>(null) {
        value = runCatching { Net.api.activityAll().body()?.days }.getOrNull() ?: emptyList()
    }
    // Starts empty, so the alert card stays hidden until data arrives, and it stays hidden if the
    // call fails.
    val alerts by produceState<List<IdleAlert>>(emptyList()) {
        value = runCatching { Net.api.activityAlerts().body()?.let(::parseIdleAlerts) }.getOrNull() ?: emptyList()
    }

    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Tester activity", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Per day, last 7 days · FiniteTime-linked · idle counts only 9–6 IST",
            color = QaColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Copied into a local val so the null and empty checks can smart-cast a delegated
        // property.
        val list = days
        if (list == null) {
            Loading()
            // Returns early from the Column content, and the composable recomposes once
            // produceState sets the value.
            return
        }
        if (list.isEmpty()) {
            Text("No tester activity in the last 7 days.", color = QaColors.muted)
            return
        }
        val today = istToday()
        val todayRows = list.filter { it.day == today }
        // groupBy keeps the incoming order within each day; descending string order puts the
        // latest day first because yyyy-MM-dd strings sort in date order.
        val byDay = list.groupBy { it.day }.toSortedMap(compareByDescending { it })

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // TODAY summary
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile(todayRows.size.toString(), "active today", QaColors.accent, Modifier.weight(1f))
                    // Only a punched_in value of exactly 1 counts as clocked in; any other value
                    // counts as out.
                    StatTile(todayRows.count { it.punched_in == 1 }.toString(), "clocked in now",
                        QaColors.ok, Modifier.weight(1f))
                    // active_min values of all of today's rows are summed before fmtMin formats
                    // the total.
                    StatTile(fmtMin(todayRows.sumOf { it.active_min }), "team hours today",
                        modifier = Modifier.weight(1f))
                }
            }

            // The whole alert card item is left out when there are no alerts.
            if (alerts.isNotEmpty()) {
                item {
                    QaCard(Modifier.padding(top = 4.dp)) {
                        Text("⚠ Idle alerts today", color = QaColors.warn, fontWeight = FontWeight.Bold)
                        Text("Testers over an idle threshold (work hours 9–6 IST)",
                            color = QaColors.muted, fontSize = 11.sp)
                        alerts.forEach { a ->
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // The email is shown when name is an empty string.
                                    Text(a.name.ifEmpty { a.email }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text("idle ${fmtMin(a.idleMin)} · longest ${fmtMin(a.longestIdleMin)} · ${a.idleEvents} idle event(s)",
                                        color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                                }
                                Pill(if (a.punchedIn) "clocked in" else "out",
                                    if (a.punchedIn) "pass" else "skip")
                            }
                        }
                    }
                }
            }

            // Each day adds one header item, then one card item per row in its group.
            byDay.forEach { (day, dayRows) ->
                item {
                    Row(Modifier.padding(top = 10.dp, bottom = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(day, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Only the header whose day string equals today's gets the extra pill.
                        if (day == today) Pill("today", "accent")
                    }
                }
                items(dayRows.size) { i ->
                    val u = dayRows[i]
                    QaCard {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(u.name.ifEmpty { u.email }, fontWeight = FontWeight.SemiBold)
                                Text("working ${fmtMin(u.active_min)} · idle ${fmtMin(u.idle_min)} (9–6)",
                                    color = QaColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                            }
                            Pill(if (u.punched_in == 1) "clocked in" else "out",
                                if (u.punched_in == 1) "pass" else "skip")
                        }
                        // The FiniteTime status line is added only when the status text is
                        // non-empty.
                        if (u.finitetime_status.isNotEmpty())
                            Text(u.finitetime_status, color = QaColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }

            item { Spacer(Modifier.height(8.dp)) }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}
