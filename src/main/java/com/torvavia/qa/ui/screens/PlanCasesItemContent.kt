/*
 * Builds the card for one test case in a plan's lazy list. It shows a header row with the case ID,
 * priority, optional platform and estimate, then the name, then a verdict pill and a Run button.
 * Constructor values are held only so the button can hand them, with the clicked feature, to
 * runPlanCase.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.fmtMin
import com.torvavia.qa.ui.Pill
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.prioKind
import com.torvavia.qa.ui.tcVerdict
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope

// Renders one test case card of the plan's lazy list.
class PlanCasesItemContent(
	private val items: List<Feature>,
	private val scope: CoroutineScope,
	private val pid: Int,
	private val onRun: (Int) -> Unit,
	private val selectedConfig: MutableState<Int?>,
	private val msg: MutableState<String?>
) {

	@Composable
	operator fun invoke(itemScope: LazyItemScope, i: Int) {
		// The index must be within items, or the list lookup throws.
		val feature = items[i]
		QaCard {
			Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
				// The ID is zero-padded to at least four digits: id 7 gives "TC-0007", and 12345
				// stays "TC-12345".
				Text("TC-" + String.format("%04d", feature.id), color = QaColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
				Pill(feature.priority, prioKind(feature.priority))
				// The platform pill appears only when the platform string is non-empty.
				if (feature.platform.isNotEmpty()) {
					Pill(platformShort(feature.platform), "accent")
				}
				Text(fmtMin(feature.est_minutes), color = QaColors.muted, fontSize = 11.sp)
			}
			Text(feature.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 4.dp))
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
				// tcVerdict returns a pair, split into the label and the pill kind.
				val (v, k) = tcVerdict(feature.cur)
				Pill(v, k)
				// The weighted spacer takes the leftover width, pushing the Run button to the
				// row's end.
				Spacer(Modifier.weight(1f))
				Button(content = {
					Text("Run")
				}, onClick = { runPlanCase(scope, pid, onRun, selectedConfig, feature, msg) })
			}
		}
	}
}
