/*
 * Serializable request body holding a list of integer review ids.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TwVerifyApproveReq(val review_ids: List<Int>)
