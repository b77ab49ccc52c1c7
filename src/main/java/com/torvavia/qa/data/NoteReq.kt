/*
 * Holds a note text and a reject flag as one serializable request.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class NoteReq(val note: String = "", val reject: Boolean = false)
