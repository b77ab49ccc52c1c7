/*
 * Wraps a list of Dataset records decoded from one JSON object.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * A missing "datasets" key decodes to an empty list through the default.
 */
@Serializable
data class DatasetsResp(val datasets: List<Dataset> = emptyList())
