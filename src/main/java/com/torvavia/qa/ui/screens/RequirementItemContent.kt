/*
 * Renders the requirement at a lazy-list index as a card whose body comes from
 * RequirementCardContent, giving the shared selected state to its click handler.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.torvavia.qa.data.Requirement
import com.torvavia.qa.ui.QaCard

class RequirementItemContent(
    private val items: List<Requirement>,
    private val selected: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // selectRequirement runs inside remember keyed on r, so the handler is rebuilt only when
        // this index holds a different requirement.
        QaCard(
            // Tapping the card marks this requirement as the selected one
            modifier = Modifier.clickable(onClick = remember(r) { r.selectRequirement(selected) }),
            content = { RequirementCardContent(r) },
        )
    }
}
