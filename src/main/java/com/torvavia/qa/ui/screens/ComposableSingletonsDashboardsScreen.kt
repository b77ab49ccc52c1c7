/*
 * Holds the dashboard screen's fixed composable content as shared lambda instances, so each is
 * built once and the same object is passed on every recomposition. Each body is wrapped by
 * composableLambdaInstance under a fixed integer key, then cast to the plain function type the
 * caller's slot expects, with Composer and Int as explicit parameters. RowScope lambdas fill
 * row-scoped slots, LazyItemScope ones serve as lazy-list items, and the parameterless ones emit
 * bare text.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The suppression covers the casts to Function2 and Function3 types, which cannot be checked at
 * runtime because generic arguments are erased.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$DashboardsScreenKt` {
    
    internal val `lambda$_1566293258` = androidx.compose.runtime.internal.composableLambdaInstance(-1566293258, false) @Composable { _: RowScope ->
        androidx.compose.material3.Text(
            text = "← Back"
        )
    } as Function3<RowScope, Composer, Int, Unit>
    
    /**
     * Two Texts are emitted with no wrapping layout, so the caller's layout decides how the title
     * and the muted 12sp hint are arranged.
     */
    internal val `lambda$_120011402` = androidx.compose.runtime.internal.composableLambdaInstance(-120011402, false) @Composable {
        androidx.compose.material3.Text(
            text = "Overview"
            , fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
        androidx.compose.material3.Text(
            text = "No saved dashboards — tap for the default overview"
            , color = com.torvavia.qa.ui.theme.QaColors.muted
            , fontSize = 12.sp)
    } as Function2<Composer, Int, Unit>
    
    /**
     * Each use adds only a fixed 24dp gap; the item scope is ignored.
     */
    internal val `lambda$_78865907` =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -78865907,
            false) @Composable { _: LazyItemScope ->
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(24.dp)
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>
    
    internal val `lambda$1806352470` = androidx.compose.runtime.internal.composableLambdaInstance(1806352470, false) @Composable { _: RowScope ->
        androidx.compose.material3.Text(
            text = "← Dashboards"
        )
    } as Function3<RowScope, Composer, Int, Unit>
    
    /**
     * Shown in muted 12sp text without naming which widget was not supported.
     */
    internal val `lambda$187628665` = androidx.compose.runtime.internal.composableLambdaInstance(187628665, false) @Composable {
        androidx.compose.material3.Text(
            text = "Unsupported widget on mobile"
            , color = com.torvavia.qa.ui.theme.QaColors.muted
            , fontSize = 12.sp)
    } as Function2<Composer, Int, Unit>
    
    internal val `lambda$1635619167` =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1635619167,
            false) @Composable { _: LazyItemScope ->
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(24.dp)
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>
}
