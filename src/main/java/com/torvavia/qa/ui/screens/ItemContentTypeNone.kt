/*
 * Supplies a content-type function that returns null for every Feature.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Feature

internal object ItemContentTypeNone : (Feature) -> Any? { override fun invoke(item: Feature) = null }
