package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.torvavia.qa.data.TwWorkItem

@OptIn(ComposeCompilerApi::class)
class TwItemContent(
    private val items: List<TwWorkItem>,
    private val selected: MutableState<Set<Int>>,
    private val expandedIds: MutableState<Set<Int>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked about scope only when the caller left its change bits unset;
        // otherwise the passed bits are reused.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the scope nor the index has changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val item = items[index]
        composer.startReplaceGroup(-849934664)
        sourceInformation(composer, "C*236@10624L65,237@10728L129,232@10453L423:TesterWorkScreen.kt#6f3cpx")
        // Selection and expansion are keyed by item.id, not index, so they follow the item if the
        // list reorders.
        val isSelected = selected.value.contains(item.id)
        val isExpanded = expandedIds.value.contains(item.id)
        sourceInformationMarkerStart(composer, -1828527451, "CC(remember):TesterWorkScreen.kt#9igjgp")
        // The lambda is rebuilt only when item changes instance, so it always captures the current
        // item.id.
        val selChanged = composer.changedInstance(item)
        var selValue = composer.rememberedValue()
        if (selChanged || selValue === Composer.Empty) {
            // Reads selected.value at call time, so toggles made since this composition are kept.
            selValue = { it: Boolean ->
                selected.value = (if (it) selected.value + item.id else selected.value - item.id)
            }
            composer.updateRememberedValue(selValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onSel = selValue as (Boolean) -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -1828524059, "CC(remember):TesterWorkScreen.kt#9igjgp")
        val togChanged = composer.changedInstance(item)
        var togValue = composer.rememberedValue()
        if (togChanged || togValue === Composer.Empty) {
            togValue = {
                val expanded = expandedIds.value.contains(item.id)
                expandedIds.value = (if (expanded) expandedIds.value - item.id else expandedIds.value + item.id)
            }
            composer.updateRememberedValue(togValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onTog = togValue as () -> Unit
        sourceInformationMarkerEnd(composer)
        WorkItemCard(
            item = item,
            isSelected = isSelected,
            isExpanded = isExpanded,
            onSel = onSel,
            onTog = onTog,
            composer,
            0
        )
        // Closes the group opened before the item lookup; every path past the skip check must
        // reach it.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
