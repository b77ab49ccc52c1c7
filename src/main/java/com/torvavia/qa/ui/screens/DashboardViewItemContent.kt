package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.torvavia.qa.data.DashWidget
import com.torvavia.qa.ui.BurndownChart
import com.torvavia.qa.ui.ChartCard
import com.torvavia.qa.ui.DefectTrendChart
import com.torvavia.qa.ui.ThroughputChart

import java.util.Locale

// Renders one dashboard widget, choosing the chart by the widget type.
@Suppress("CyclomaticComplexMethod", "LongParameterList")
class DashboardViewItemContent(
  private val items: List<DashWidget>,
  private val covState: MutableState<Any?>,
  private val burndownState: MutableState<Any?>,
  private val defectState: MutableState<Any?>,
  private val throughputState: MutableState<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits 1-3 describe itemScope; when they are zero the composer is asked: 4 means changed, 2
    // means same.
    if ((changed and 6) == 0) {
      dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
    }
    // Bits 4-6 describe index the same way: 32 means changed, 16 means same.
    if ((changed and 48) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // 146 under mask 147 means every tracked argument is unchanged and bit 0 is clear; only then,
    // if the composer allows, is the item skipped.
    if (dirty and 147 == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
    }

    val w = items[index]

    composer.startReplaceGroup(956139133)
    sourceInformation(composer, "C:DashboardsScreen.kt#6f3cpx")
    // Normalise the type, e.g. PASS_RATE -> pass-rate.
    when (w.type.lowercase(Locale.ROOT).replace("_", "-")) {
      "burndown" -> {
              // Each branch opens its own group with a distinct key, so a change of type replaces
              // the previous chart's state.
              composer.startReplaceGroup(307941582)
              sourceInformation(composer, "139@6179L23")
              BurndownChart(burndownState.value, composer, 0)
              composer.endReplaceGroup()
            }
      "coverage" -> {
              composer.startReplaceGroup(307939850)
              sourceInformation(composer, "138@6125L19")
              CoverageWidget(covState.value, composer, 0)
              composer.endReplaceGroup()
            }
      "defect", "defects", "defect-trend" -> {
              composer.startReplaceGroup(307944239)
              sourceInformation(composer, "140@6262L24")
              DefectTrendChart(defectState.value, composer, 0)
              composer.endReplaceGroup()
            }
      "throughput" -> {
              composer.startReplaceGroup(307946194)
              sourceInformation(composer, "141@6323L27")
              ThroughputChart(throughputState.value, composer, 0)
              composer.endReplaceGroup()
            }
      "passrate", "stat", "pass-rate" -> {
              composer.startReplaceGroup(307948842)
              sourceInformation(composer, "142@6406L19")
              // Pass-rate and stat widgets reuse the coverage widget and its covState.
              CoverageWidget(covState.value, composer, 0)
              composer.endReplaceGroup()
            }
      else -> {
              composer.startReplaceGroup(307950523)
              sourceInformation(composer, "143@6454L164")
              // Unknown types get a plain card titled by the widget title, or by the raw type when
              // the title is blank.
              ChartCard(
                  w.title.ifBlank { w.type },
                  null,
                  `ComposableSingletons$DashboardsScreenKt`.`lambda$187628665`,
                  composer,
                  384,
                  2,
              )
              composer.endReplaceGroup()
            }
    }
    // Closes the group opened before the when; every branch leaves its own group balanced first.
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
