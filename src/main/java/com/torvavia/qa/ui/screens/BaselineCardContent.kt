/*
 * Lays out one baseline as a header row with a kind pill and a name, a muted metadata line, an
 * optional description, and a row of action buttons. Which buttons appear depends only on
 * me.isAdmin and b.is_master. The composable holds no state of its own and makes no network calls.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Baseline
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.theme.QaColors

/**
 * Card body for one baseline. The buttons only write b into the matching state, and whoever holds
 * that state reacts.
 */
@Composable
fun BaselineCardContent(
    b: Baseline,
    me: WhoAmI,
    branchOf: MutableState<Baseline?>,
    diffOf: MutableState<Baseline?>,
    mergeOf: MutableState<Baseline?>
) {
    // run adds no layout of its own, so these children stack only if the caller places this inside
    // a column-like parent.
    run {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the pill label and its style key follow is_master, so a master card always
            // shows "MASTER" with "accent".
            Pill(
                if (b.is_master) "MASTER" else "branch",
                if (b.is_master) "accent" else "gated"
            )
            Text(
                b.name.ifEmpty {
                    // An empty name falls back by kind: for example, a non-master baseline with id
                    // 7 shows "Baseline #7".
                    if (b.is_master) "Master" else "Baseline #${b.id}"
                },
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            text = buildString {
                append("${b.case_count} case(s)")
                // Each optional part is skipped when empty, so a baseline with 3 cases and no
                // author or date shows just "3 case(s)".
                if (b.created_by.isNotEmpty()) append(" · by ${b.created_by}")
                if (b.created_at.isNotEmpty()) append(" · ${b.created_at}")
            },
            color = QaColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
        // When the description is empty, the whole Text is omitted, which leaves no blank gap.
        if (b.description.isNotEmpty()) Text(
            b.description,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 2.dp)
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Admins may branch from any baseline; merging is only offered for non-master ones.
            if (me.isAdmin) OutlinedButton(
                onClick = {
                    branchOf.value = b
                },
                content = { Text("Branch") }
            )
            // Diff has no condition, so every user sees it on every baseline.
            OutlinedButton(
                onClick = {
                    diffOf.value = b
                },
                content = { Text("Diff") }
            )
            // The two conditions combine as follows: a non-admin sees only Diff, and an admin on
            // the master baseline sees Branch and Diff.
            if (me.isAdmin && !b.is_master) OutlinedButton(
                onClick = {
                    mergeOf.value = b
                },
                content = { Text("Merge") }
            )
        }
    }
}
