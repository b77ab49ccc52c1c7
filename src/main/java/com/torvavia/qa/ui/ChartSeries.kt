/*
 * Holds one labelled, coloured sequence of float values for a chart.
 */
package com.torvavia.qa.ui

import androidx.compose.ui.graphics.Color

data class ChartSeries(val label: String, val color: Color, val values: List<Float>)
