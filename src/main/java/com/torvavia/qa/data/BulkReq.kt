/*
 * Serializable payload of integer ids with an optional skip flag and reason.
 */
package com.torvavia.qa.data

import kotlinx.serialization.Serializable

/**
 * An absent skip decodes as null.
 */
@Serializable data class BulkReq(val ids:List<Int>, val skip:Boolean?=null, val reason:String="")
