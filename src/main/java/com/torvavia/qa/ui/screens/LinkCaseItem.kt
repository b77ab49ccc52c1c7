/*
 * Shows one candidate test case as a clickable card in a lazy list. Tapping it starts a coroutine
 * in scope that links the case to requirement rid, then calls onLinked and after that onDismiss
 * once the request returns.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.CandidateCase
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun LazyItemScope.LinkCaseItem(
    items: List<CandidateCase>,
    index: Int,
    scope: CoroutineScope,
    rid: Int,
    onLinked: () -> Unit,
    onDismiss: () -> Unit,
) {
    val cc = items[index]
    // Keyed on every captured value, so recomposition reuses the same click lambda until the
    // scope, requirement, candidate or a callback changes.
    val onItemClick = remember<() -> Unit>(scope, rid, cc, onLinked, onDismiss) {
         {
            scope.launch {
                Net.api.linkCase(rid, buildJsonObject { put("feature_id", cc.caseId) })
                onLinked()
                onDismiss()
            }
        }
    }
    QaCard(Modifier.clickable(onClick = onItemClick)) {
        // Case 7 prints as TC-0007, while ids of five or more digits print unpadded.
        Text("TC-${"%04d".format(cc.caseId)} ${cc.name}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        val sub = appName(cc.app) + if (cc.priority.isNotEmpty()) " · ${cc.priority}" else ""
        Text(sub, color = QaColors.muted, fontSize = 11.sp)
    }
}
