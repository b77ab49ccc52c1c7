/*
 * Serializable request body carrying an all flag, a day count and a tester name.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class TwVerifyApproveAllReq(val all: Boolean, val days: Int, val tester: String)
