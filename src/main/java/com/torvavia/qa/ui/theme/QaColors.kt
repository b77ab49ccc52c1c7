package com.torvavia.qa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's palette: the accent and the colours that tell states apart. */
object QaColors {
    val accent = Color(0xFF1E6FD9)
    val muted = Color(0xFF6B7280)
    val ok = Color(0xFF15803D)
    val bad = Color(0xFFDC2626)
    val warn = Color(0xFFD97706)
}

/** The activity's theme: Material3 with the app's accent. */
@Composable
fun QaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = QaColors.accent, error = QaColors.bad), content = content)
}
