package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** Reply of an evidence upload: where the file now lives. */
@Serializable
data class EvidenceResp(val url: String = "")
