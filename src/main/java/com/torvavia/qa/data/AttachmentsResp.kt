/*
 * Wraps a decoded attachment list; a missing key yields an empty list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class AttachmentsResp(val attachments: List<Attachment> = emptyList())
