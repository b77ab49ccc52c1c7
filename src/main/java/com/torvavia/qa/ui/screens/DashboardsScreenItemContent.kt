package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Dashboard
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one dashboard as a clickable card; a click writes the chosen dashboard into
 * selectedState.
 */
class DashboardsScreenItemContent(
  private val items: List<Dashboard>,
  private val coroutineScope: CoroutineScope,
  private val selectedState: MutableState<Dashboard?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Bits 1-3 describe itemScope; zero means unknown, so the composer is asked: 4 means changed,
    // 2 means same.
    if ((changed and 6) == 0) {
      dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
    }
    // Bits 4-6 describe index the same way: 32 means changed, 16 means same.
    if ((changed and 48) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The whole card is skipped only when both arguments are unchanged, bit 0 is clear and the
    // composer allows skipping.
    if (dirty and 147 == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
    }

    val d = items[index]

    composer.startReplaceGroup(56177740)
    sourceInformation(composer,
        "C*85@3664L283,91@3949L389,85@3638L700:DashboardsScreen.kt#6f3cpx")
    // The click handler is remembered per scope and dashboard.
    sourceInformationMarkerStart(composer, 2080022582, "CC(remember):DashboardsScreen.kt#9igjgp")
    val invalid = composer.changedInstance(coroutineScope) or composer.changedInstance(d)
    var rememberedClick = composer.rememberedValue()
    // Composer.Empty marks a slot that has never been stored, so the first composition always
    // builds a handler.
    if (invalid || rememberedClick === Composer.Empty) {
      val click: () -> Unit = {
                      coroutineScope.launch {
                        // Ids of zero or below are selected as they are, without any request.
                        if (d.id <= 0) {
                          selectedState.value = d
                        } else {
                          // Fall back to the list copy when the request fails
                          // or returns nothing.
                          val f = runCatching { Net.api.dashboard(d.id).body() }.getOrNull()
                          selectedState.value = parseDashboard(f) ?: d
                        }
                      }
                    }
      rememberedClick = click
      // Stored so later recompositions reuse this handler while the scope and dashboard stay the
      // same.
      composer.updateRememberedValue(rememberedClick)
    }
    @Suppress("UNCHECKED_CAST")
    val onClick = rememberedClick as () -> Unit
    sourceInformationMarkerEnd(composer)
    // The card content lambda is remembered under a fixed key, so it is reused across
    // recompositions.
    QaCard(
        Modifier.clickable(onClick = onClick),
        rememberComposableLambda(1509819657, true, { cardComposer: Composer, cardChanged: Int ->
              sourceInformation(cardComposer,
                  "C92@3971L47,95@4177L143:DashboardsScreen.kt#6f3cpx")
              // Bit 1 set with bit 0 clear means nothing changed, so the content may be skipped.
              if (cardChanged and 3 == 2 && cardComposer.skipping) {
                cardComposer.skipToGroupEnd()
                return@rememberComposableLambda
              }
              if (isTraceInProgress()) {
                traceEventStart(1509819657, cardChanged, -1,
                    "com.torvavia.qa.ui.screens.DashboardsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DashboardsScreen.kt:92)")
              }
              Text(
                  d.label,
                  Modifier,
                  Color.Unspecified,
                  TextUnit.Unspecified,
                  null,
                  FontWeight.SemiBold,
                  null,
                  TextUnit.Unspecified,
                  null,
                  null,
                  TextUnit.Unspecified,
                  TextOverflow.Clip,
                  true,
                  Int.MAX_VALUE,
                  1,
                  null,
                  null,
                  cardComposer,
                  196608,
                  0,
                  131038,
              )
              // A blank description draws nothing, but an empty group is still opened so both
              // branches close at the same endReplaceGroup.
              if (d.description.isNotBlank()) {
                cardComposer.startReplaceGroup(2140024700)
                sourceInformation(cardComposer, "94@4095L61")
                Text(
                    d.description,
                    Modifier,
                    QaColors.muted,
                    12.sp,
                    null,
                    null,
                    null,
                    TextUnit.Unspecified,
                    null,
                    null,
                    TextUnit.Unspecified,
                    TextOverflow.Clip,
                    true,
                    Int.MAX_VALUE,
                    1,
                    null,
                    null,
                    cardComposer,
                    3456,
                    0,
                    131058,
                )
              } else {
                cardComposer.startReplaceGroup(2140083321)
              }
              cardComposer.endReplaceGroup()
              // The count always shows, even for an empty widget list, e.g. "0 widget(s)".
              Text(
                  "${d.widgets.size} widget(s)",
                  Modifier.padding(top = 2.dp),
                  QaColors.accent,
                  11.sp,
                  null,
                  null,
                  null,
                  TextUnit.Unspecified,
                  null,
                  null,
                  TextUnit.Unspecified,
                  TextOverflow.Clip,
                  true,
                  Int.MAX_VALUE,
                  1,
                  null,
                  null,
                  cardComposer,
                  3504,
                  0,
                  131056,
              )
              if (isTraceInProgress()) {
                traceEventEnd()
              }
            }, composer, 54),
        composer,
        48,
        0,
    )
    // Closes the group opened after the dashboard lookup, keeping the item's group structure
    // balanced.
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
