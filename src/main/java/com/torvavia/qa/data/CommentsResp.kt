/*
 * Holds the list of Comment records decoded from a response.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * A missing comments key decodes as an empty list.
 */
@Serializable
data class CommentsResp(val comments: List<Comment> = emptyList())
