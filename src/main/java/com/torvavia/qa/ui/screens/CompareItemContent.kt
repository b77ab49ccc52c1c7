package com.torvavia.qa.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.CompareResp
import com.torvavia.qa.data.Feature

/**
 * Draws one feature row; fid holds the selected feature id and grid the comparison shown for it.
 */
internal class CompareItemContent(
    private val items: List<Feature>,
    private val fid: MutableState<Int>,
    private val grid: MutableState<CompareResp?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
          val f = items[index]
            // Selecting a feature clears the previously loaded comparison grid
            TextButton(onClick = { fid.value = f.id; grid.value = null }) {
                // Ids pad to four digits, so 7 shows as TC-0007; the filled dot marks the selected
                // row.
                Text("${if (fid.value == f.id) "● " else "○ "}TC-${"%04d".format(f.id)} · ${f.name}",
                    fontSize = 13.sp,
                    fontWeight = if (fid.value == f.id) FontWeight.Bold else FontWeight.Normal)
            }
    }
}
