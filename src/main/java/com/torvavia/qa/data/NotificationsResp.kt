/*
 * Accepts a notifications payload carrying its list and unread count under either of two keys.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResp(
    val notifications: List<Notification> = emptyList(),
    val items: List<Notification> = emptyList(),
    val unread: Int = 0,
    val unread_count: Int = 0,
) {
    val list: List<Notification> get() = if (notifications.isEmpty()) items else notifications
    /**
     * When both counts are zero, it falls back to counting the unread items.
     */
    val unreadN: Int get() = if (unread > 0) unread else if (unread_count > 0) unread_count else list.count { it.unread }
}
