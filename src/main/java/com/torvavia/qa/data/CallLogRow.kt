/*
 * Serializable row for one call with peer, direction, status and duration.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to these defaults.
 */
@Serializable data class CallLogRow(
    val id:Int=0, val peer:String="", val peer_name:String="", val direction:String="",
    val status:String="", val duration_sec:Int=0, val created_at_h:String="", val end_reason:String=""
)
