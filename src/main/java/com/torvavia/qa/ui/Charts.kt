/*
 * Draws small bar and line charts on a Compose Canvas, shows a placeholder when there is nothing
 * to plot, and wraps a chart in a titled card. Both charts scale every value against the largest
 * value, with a floor of 1, and map it to a height of (v / max) * (canvas height - 4), which
 * leaves 4 pixels of headroom at the top. Both also draw gridBaseline first, so bars and lines
 * paint over it. LineChartMini uses one shared scale for all its series and adds a legend row
 * under the canvas.
 */
package com.torvavia.qa.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.ui.theme.QaColors

// Simple Compose Canvas chart primitives — no extra chart library.

/** Baseline rule along the bottom edge of the chart. */
private fun DrawScope.gridBaseline(color: Color) {
    // The rule sits one pixel above the bottom edge, so the 1-pixel stroke is not half cut off by
    // the canvas border.
    drawLine(color = color, start = Offset(0f, size.height - 1f), end = Offset(size.width, size.height - 1f), strokeWidth = 1f)
}

@Composable
fun BarChartMini(values: List<Float>, color: Color = QaColors.accent, height: Dp = 110.dp, modifier: Modifier = Modifier) {
    // EmptyChart returns Unit, so this call both shows the placeholder and ends the composable
    // before any scaling is done.
    if (values.isEmpty()) return EmptyChart(height, modifier)
    // The floor of 1 avoids dividing by zero when every value is 0. It also keeps small values
    // from being stretched: with a largest value of 0.5, that bar fills only half of the usable
    // height.
    val max = (values.maxOrNull() ?: 0f).coerceAtLeast(1f)
    val gridColor = QaColors.muted.copy(alpha = 0.25f)
    Canvas(modifier.fillMaxWidth().height(height)) {
        gridBaseline(gridColor)
        val n = values.size
        val gap = minOf(size.width * 0.02f, size.width / (2 * n + 1))
        // n bars share the width with n+1 gaps of 2% each. For example, width 300 and n=4 give gap
        // 6 and w=(300-30)/4=67.5.
        // From 25 bars on, a gap shrinks to the width of a bar, so bars never vanish.
        val w = (size.width - gap * (n + 1)) / n
        values.forEachIndexed { i, v ->
            val h = (v / max) * (size.height - 4f)
            // Bars grow upward from the bottom edge. For example, on a 104-pixel canvas with max
            // 10, a value of 5 gives h = 50 and a top at y = 54. With the 67.5 / 6 layout above,
            // bar 1 starts at x = 6 + 73.5 = 79.5.
            drawRoundRect(
                color = color,
                topLeft = Offset(gap + i * (w + gap), size.height - h),
                size = Size(w, h),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
    }
}

/** Multi-series line chart: one line per [ChartSeries], shared y scale. */
@Composable
fun LineChartMini(series: List<ChartSeries>, height: Dp = 120.dp, modifier: Modifier = Modifier) {
    // Taking the maximum over the flattened values gives every series the same vertical scale, so
    // lines can be compared with each other.
    val all = series.flatMap { it.values }
    if (all.isEmpty()) return EmptyChart(height, modifier)
    val max = (all.maxOrNull() ?: 0f).coerceAtLeast(1f)
    val gridColor = QaColors.muted.copy(alpha = 0.25f)
    Column(modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(height)) {
            gridBaseline(gridColor)
            // Subtle mid-line.
            drawLine(color = gridColor, start = Offset(0f, size.height / 2f), end = Offset(size.width, size.height / 2f), strokeWidth = 1f)
            // A series with a single value becomes a centred dot. An empty series draws nothing,
            // because firstOrNull yields null.
            series.forEach { s ->
                if (s.values.size < 2) {
                    // Single point — draw a dot instead of a line.
                    s.values.firstOrNull()?.let { v ->
                        val y = size.height - (v / max) * (size.height - 4f)
                        drawCircle(color = s.color, radius = 4f, center = Offset(size.width / 2f, y))
                    }
                    // This skips the path code, whose step would otherwise divide by zero when
                    // size - 1 is 0.
                    return@forEach
                }
                // The first point lands on the left edge and the last on the right edge. For
                // example, 5 values on a width of 300 give step 75 and x = 0, 75, …, 300.
                val step = size.width / (s.values.size - 1)
                val path = Path()
                s.values.forEachIndexed { i, v ->
                    val x = i * step
                    val y = size.height - (v / max) * (size.height - 4f)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path = path, color = s.color, style = Stroke(width = 3f))
            }
        }
        // The legend appears for two or more series, even empty ones, or for a single series with
        // a non-blank label.
        if (series.size > 1 || series.firstOrNull()?.label?.isNotBlank() == true) {
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                series.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(9.dp).padding(1.dp)) {
                            Canvas(Modifier.fillMaxWidth().height(9.dp)) {
                                // With no size given, the rounded rect fills the whole small
                                // canvas and acts as the colour swatch.
                                drawRoundRect(color = s.color, cornerRadius = CornerRadius(3f, 3f))
                            }
                        }
                        Spacer(Modifier.size(4.dp))
                        Text(s.label, color = QaColors.muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyChart(height: Dp, modifier: Modifier) {
    Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
        Text("No data yet", color = QaColors.muted, fontSize = 12.sp)
    }
}

/** Labelled chart card. */
@Composable
fun ChartCard(title: String, subtitle: String = "", content: @Composable () -> Unit) {
    QaCard {
        Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // Whether or not a subtitle is shown, 6dp of space separates the text above from the
        // content.
        if (subtitle.isNotBlank()) Text(subtitle, color = QaColors.muted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 6.dp))
        else Spacer(Modifier.height(6.dp))
        content()
    }
}
