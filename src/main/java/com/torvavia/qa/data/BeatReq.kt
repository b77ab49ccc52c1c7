/*
 * Serializable request body that carries only one required boolean `active` flag.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

@Serializable data class BeatReq(val active: Boolean)
