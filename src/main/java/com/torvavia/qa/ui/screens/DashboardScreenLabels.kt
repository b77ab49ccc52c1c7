/*
 * Holds the dashboard's fixed section headings, empty-state messages and row renderers as stored
 * composable values, so each can be handed directly to a list item or content slot. Headings and
 * the spacer take a LazyItemScope receiver, the history label takes a RowScope receiver, and the
 * row renderers take a ReopenedRow. Each empty card wraps a receiver-less text lambda in QaCard.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.ReopenedRow
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.SectionTitle
import com.torvavia.qa.ui.theme.QaColors

/**
 * Shared composable lambdas used by the DashboardScreen list sections.
 */
internal val approvedTasksTitle: @Composable LazyItemScope.() -> Unit =
    @Composable {
        SectionTitle("✅ My approved tasks")
    }

internal val noneYetText: @Composable () -> Unit =
    @Composable {
        // Muted 12.5sp styling matches noBouncedText, so both empty states look alike.
        Text(
            "None yet — your signed-off test cases appear here once an admin approves them.",
            color = QaColors.muted,
            fontSize = 12.5.sp,
        )
    }

internal val approvedEmptyCard: @Composable LazyItemScope.() -> Unit =
    @Composable {
        QaCard(content = noneYetText)
    }

/**
 * Approved and re-opened rows share the ReopenedRow type; only the card composable each is passed
 * to differs.
 */
internal val approvedRowCard: @Composable (ReopenedRow) -> Unit =
    @Composable { r ->
        ApprovedCard(r)
    }

internal val reopenedTitle: @Composable LazyItemScope.() -> Unit =
    @Composable {
        SectionTitle("↩ Re-opened — needs re-testing")
    }

internal val noBouncedText: @Composable () -> Unit =
    @Composable {
        Text(
            "Nothing bounced back — you're clear.",
            color = QaColors.muted,
            fontSize = 12.5.sp,
        )
    }

internal val reopenedEmptyCard: @Composable LazyItemScope.() -> Unit =
    @Composable {
        QaCard(content = noBouncedText)
    }

internal val reopenedRowCard: @Composable (ReopenedRow) -> Unit =
    @Composable { r ->
        ReopenedCard(r)
    }

internal val fleetTitle: @Composable LazyItemScope.() -> Unit =
    @Composable {
        SectionTitle("🌐 Fleet-wide — all testers (not your numbers)")
    }

internal val testerActivityTitle: @Composable LazyItemScope.() -> Unit =
    @Composable {
        SectionTitle("⏱ Tester activity — today (FiniteTime-linked)")
    }

/**
 * The RowScope receiver lets this fill a row-based content slot such as a Material3 Button's.
 */
internal val historyButtonText: @Composable RowScope.() -> Unit =
    @Composable {
        Text("View 7-day history →")
    }

internal val myActivityTitle: @Composable LazyItemScope.() -> Unit =
    @Composable {
        SectionTitle("⏱ My activity — per day (last 7 days)")
    }

/**
 * Adds 24dp of vertical space as a list item of its own.
 */
internal val spacer: @Composable LazyItemScope.() -> Unit =
    @Composable {
        Spacer(Modifier.height(24.dp))
    }
