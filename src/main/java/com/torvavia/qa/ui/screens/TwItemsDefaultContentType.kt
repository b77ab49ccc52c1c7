/*
 * Gives every item a null content type, using one shared instance.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.TwWorkItem

object TwItemsDefaultContentType : (TwWorkItem) -> Nothing? {
    override fun invoke(item: TwWorkItem): Nothing? = null
}
