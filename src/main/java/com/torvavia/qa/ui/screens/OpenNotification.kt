package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.MarkReadReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Notification

/** Marks the notification read if unread, then opens its route, or reloads the list when it has none. */
internal suspend fun openNotification(
    n: Notification, onOpen: (String) -> Unit, list: MutableState<List<Notification>?>
) {
    // Ids of zero or below are never sent; a failed request still lets the notification open.
    if (n.unread && n.id > 0) runCatching { Net.api.markNotificationsRead(MarkReadReq(ids = listOf(n.id))) }
    val r = n.route()
    if (r != null) onOpen(r) else notificationsScreenLoad(list)
}
