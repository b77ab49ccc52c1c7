package com.torvavia.qa.ui

import androidx.compose.runtime.Composable

/** A case number badge ("TC-0007") tinted by the case's verdict. */
@Composable
fun IdBadge(id: Int, cur: String?) {
    Pill("TC-%04d".format(id), tcVerdict(cur).second)
}
