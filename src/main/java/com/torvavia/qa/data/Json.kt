package com.torvavia.qa.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The element as an object, or null when it is missing or of another kind. */
fun asObjOrNull(el: JsonElement?): JsonObject? = el as? JsonObject

/** The element as an array, or null when it is missing or of another kind. */
fun asArrOrNull(el: JsonElement?): JsonArray? = el as? JsonArray

/** A primitive field's text; "" when the key is missing, null or not a primitive. */
fun optStr(o: JsonObject?, key: String): String =
    (o?.get(key) as? JsonPrimitive)?.takeUnless { it.content == "null" && !it.isString }?.content.orEmpty()

/** A numeric field, quoted or bare; 0 when missing or not a number. */
fun optInt(o: JsonObject?, key: String): Int = optStr(o, key).toDoubleOrNull()?.toInt() ?: 0

@JvmName("optIntOf")
fun JsonObject.optInt(key: String): Int = optInt(this, key)
