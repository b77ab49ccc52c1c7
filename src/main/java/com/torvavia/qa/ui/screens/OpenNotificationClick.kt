/*
 * Wraps a notification tap as a no-argument function that launches openNotification in the given
 * scope, so the click handler returns immediately.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Notification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenNotificationClick(
    private val scope: CoroutineScope,
    private val n: Notification,
    private val onOpen: (String) -> Unit,
    private val list: MutableState<List<Notification>?>
) : () -> Unit {
    override fun invoke() {
        // Each call starts a separate coroutine, so repeated taps send repeated requests.
        scope.launch { openNotification(n, onOpen, list) }
    }
}
