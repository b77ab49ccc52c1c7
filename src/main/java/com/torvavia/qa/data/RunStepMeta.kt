/*
 * Serializable step metadata; fields missing from input decode as an empty shared_step and
 * dataset_row -1.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable
data class RunStepMeta(val shared_step: String = "", val dataset_row: Int = -1)
