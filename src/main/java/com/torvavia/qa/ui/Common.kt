/*
 * Shared Compose pieces for the QA screens: a full-screen spinner and error message, plus Pill,
 * StatTile, SectionTitle and QaCard, which take their colours from QaColors and the Material
 * theme. The plain functions at the end map status strings to a pair of display label and pill
 * kind. The kind is the string that Pill turns into a colour, so a new kind needs its own branch
 * in Pill or it shows as muted. An unknown run status is shown with its raw text as the label.
 */
package com.torvavia.qa.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.ui.theme.QaColors

/* Shared building blocks: loading/error, status pills, stats, cards. */

@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
fun ErrorBox(msg: String) {
    // The padding keeps a long message away from the screen edges while it stays centred.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(msg, color = MaterialTheme.colorScheme.error)
    }
}

/** Soft status pill, e.g. Pill("Passed", "pass"), Pill("Open", "warn"). */
@Composable
fun Pill(text: String, kind: String) {
    // Any kind without a branch falls to muted, including the "skip" kind that the helpers below
    // return for untested or neutral states.
    val fg = when (kind) {
        "pass" -> QaColors.ok
        "fail" -> QaColors.bad
        "warn", "gated" -> QaColors.warn
        "approved" -> QaColors.ok
        "accent" -> QaColors.accent
        else -> QaColors.muted
    }
    // A 999.dp radius is larger than the pill's height, so both ends are fully round. The fill is
    // the text colour at 16% alpha, which gives the soft tint.
    Surface(shape = RoundedCornerShape(999.dp), color = fg.copy(alpha = 0.16f)) {
        Text(
            text,
            Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = fg,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The number arrives as a ready-made string, and the caller's modifier is applied only to the
 * outer Surface, where it usually sets weight or width.
 */
@Composable
fun StatTile(n: String, label: String, color: Color = MaterialTheme.colorScheme.onSurface, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(14.dp)) {
            Text(n, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = QaColors.muted, fontSize = 11.5.sp)
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(top = 14.dp, bottom = 6.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun QaCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans the full width
    // whatever the caller passes.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(14.dp)) { content() }
    }
}

/* ---- Status → display label + pill kind helpers (shared).
 * signed_off = awaiting approval. */

fun prioKind(p: String) = when (p) {
    "P1" -> "fail"
    "P2" -> "warn"
    else -> "skip"
}

/** Test-case display verdict from its current result. */
fun tcVerdict(cur: String?): Pair<String, String> = when (cur) {
    "approved" -> "Passed · approved" to "pass"
    "signed_off" -> "Awaiting approval" to "gated"
    "rejected" -> "Failed" to "fail"
    "reopened" -> "Retest" to "warn"
    else -> "Untested" to "skip"
}

/** Run status → verdict + pill kind. */
fun runVerdict(status: String): Pair<String, String> = when (status) {
    "passed" -> "Passed" to "pass"
    "failed" -> "Failed" to "fail"
    "in_progress" -> "In progress" to "skip"
    else -> status to "skip"
}

/** Per-step verdict + pill kind, incl. pass-with-remarks. */
fun stepVerdict(status: String?, note: String?): Pair<String, String> = when {
    // This branch must come before the plain pass check. A null, empty or whitespace-only note
    // counts as no remark, so ("pass", "  ") gives "Passed" and ("pass", "slow") gives "Passed w/
    // remarks".
    status == "pass" && !note.isNullOrBlank() -> "Passed w/ remarks" to "warn"
    status == "pass" -> "Passed" to "pass"
    status == "fail" -> "Failed" to "fail"
    // "skip" means the step was marked not relevant. Null or any other status falls through to
    // "Untested".
    status == "skip" -> "Not relevant" to "skip"
    else -> "Untested" to "skip"
}
