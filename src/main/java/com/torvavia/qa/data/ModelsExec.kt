package com.torvavia.qa.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Tolerant int: tries each of [keys] in turn and returns the first integer value, else 0. */
fun JsonObject.intField(vararg keys: String): Int {
    for (k in keys) {
        // "12.0" fails toIntOrNull, so that key is skipped and the next one is tried.
        val v = (this[k] as? JsonPrimitive)?.content?.toIntOrNull()
        if (v != null) return v
    }
    return 0
}
