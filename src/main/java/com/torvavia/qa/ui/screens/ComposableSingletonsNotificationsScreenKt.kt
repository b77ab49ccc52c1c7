package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, state-free content lambdas. Each getter always returns the same instance.
 */
internal object `ComposableSingletons$NotificationsScreenKt` {
    // Empty composable content.
    private var lambda639469349: @Composable (() -> Unit) =
        @Composable {
        }

    private var lambda_902627696: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Emits a fixed 24.dp vertical gap, used as a lazy list item.
            Spacer(modifier = Modifier.height(24.dp))
        }

    private var lambda716396472: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("Mark all read")
        }

    private var lambda_1812685283: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text("← Back")
        }
    /**
     * This slot draws nothing. Callers get the same empty instance on every call rather than a
     * fresh lambda.
     */
    internal fun getLambda639469349(): @Composable (() -> Unit) {
        return lambda639469349
    }
    internal fun getLambda_902627696(): @Composable (LazyItemScope.() -> Unit) {
        return lambda_902627696
    }

    internal fun getLambda_1812685283(): @Composable (RowScope.() -> Unit) {
        return lambda_1812685283
    }

    internal fun getLambda716396472(): @Composable (RowScope.() -> Unit) {
        return lambda716396472
    }
}
