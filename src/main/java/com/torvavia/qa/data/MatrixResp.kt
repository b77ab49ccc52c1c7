/*
 * Serializable wrapper for a list of MatrixRow; a missing rows field decodes as an empty list.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class MatrixResp(val rows: List<MatrixRow> = emptyList())
