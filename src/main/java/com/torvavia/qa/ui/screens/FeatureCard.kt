package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Feature
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.prioKind
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors

    // Renders one test case card; clicking it opens the test case by id
    @Composable
    fun FeatureCard(f: Feature, onOpen: (Int) -> Unit) {
        // Keyed on onOpen and f, so the click lambda is rebuilt only when either changes, not on
        // every recomposition.
        val onClick = remember(onOpen, f) { { onOpen(f.id) } }
        QaCard(Modifier.clickable(onClick = onClick)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Zero-pads the id to four digits: id 7 gives "TC-0007", and id 12345 prints in
                // full as "TC-12345".
                Text(
                    "TC-" + "%04d".format(f.id),
                    color = QaColors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Pill(f.priority, prioKind(f.priority))
                // Both flags are Ints, and only the exact value 1 shows the pill.
                if (f.validated == 1) {
                    Pill("\ud83d\udee1\ufe0f", "approved")
                }
                if (f.skipped == 1) {
                    Pill("not relevant", "skip")
                }
            }
            Text(
                f.name,
                modifier = Modifier.padding(top = 4.dp),
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(appName(f.app), color = QaColors.muted, fontSize = 12.sp)
                val verdict = tcVerdict(f.cur)
                // The verdict pair supplies the label first and the pill kind second.
                Pill(verdict.first, verdict.second)
                if (f.assigned_to_me) {
                    Pill("\u2192 you", "accent")
                }
            }
        }
    }
