package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Generic `{ ok: bool }` response. */
@Serializable
data class OkResp(val ok: Boolean = false)
