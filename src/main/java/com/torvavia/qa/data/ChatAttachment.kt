/*
 * Attachment record without a Serializable annotation, with image detection from its MIME type or
 * URL.
 */
package com.torvavia.qa.data

data class ChatAttachment(
    val url: String = "",
    val name: String = "",
    val type: String = "",
    val bytes: Long = 0
) {
    /**
     * True when type starts with image/, otherwise when url ends in .png, .jpg, .jpeg, .gif or
     * .webp in any case; for example, an empty type with url a/B.JPG gives true.
     */
    val isImage
        get() = type.startsWith("image/") ||
                Regex("\\.(png|jpe?g|gif|webp)$", RegexOption.IGNORE_CASE).containsMatchIn(url)
}
