package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/** `{ params: [FeatureParam] }` response. */
@Serializable
data class ParamsResp(val params: List<FeatureParam> = emptyList())
