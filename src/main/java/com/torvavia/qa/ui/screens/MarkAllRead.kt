package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.MarkReadReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.Notification

/** Marks every notification read, ignoring failures, then reloads the list. */
internal suspend fun markAllRead(list: MutableState<List<Notification>?>) {
    // A failed request is swallowed, so the reload below still runs and shows server state.
    runCatching { Net.api.markNotificationsRead(MarkReadReq(all = true)) }
    notificationsScreenLoad(list)
}
