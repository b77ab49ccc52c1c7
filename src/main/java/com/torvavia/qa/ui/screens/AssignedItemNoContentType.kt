package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.MyWorkItem

// Default content type: none for every item.
object AssignedItemNoContentType : (MyWorkItem) -> Any? {
    /**
     * Returning null for every item puts all items in one content-type group.
     */
    override fun invoke(p: MyWorkItem): Any? = null
}
