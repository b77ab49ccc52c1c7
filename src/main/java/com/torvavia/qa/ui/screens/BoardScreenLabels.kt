package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Capture-free composable lambdas shared by the board screen.
internal object BoardScreenLabels {

    // Label of the back button.
    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u2190 Back")
    }

    // Label of a board entry's open button.
    internal val openButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Open", fontSize = 12.sp)
    }

    // Gap item in the board list.
    internal val listGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    // Label of the close button.
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
