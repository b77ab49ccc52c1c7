/*
 * Adapts a retest card's open request into onOpenCase called with its feature_id.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.MyWorkItem

class OpenRetestCaseAction(
    private val onOpenCase: (Int) -> Unit,
    private val w: MyWorkItem
) : () -> Unit {
    override fun invoke() {
        onOpenCase(w.feature_id)
    }
}
