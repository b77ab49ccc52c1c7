/*
 * Serializable defect link that derives a link target and a readable label from its fields.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class DefectLink(
    val id: Int = 0,
    val provider: String = "",
    val key: String = "",
    val status: String = "",
    val external_url: String = "",
    val url: String = "",
    val title: String = "",
) {
    /**
     * Uses url only when external_url is blank or whitespace.
     */
    val href: String get() = external_url.ifBlank { url }
    /**
     * Provider "tracker" with key "X-7" gives "tracker · X-7"; if both are blank, the label is
     * just "link".
     */
    val display: String get() = (provider.ifBlank { "link" }) +
        (if (key.isBlank()) "" else " · $key")
}
