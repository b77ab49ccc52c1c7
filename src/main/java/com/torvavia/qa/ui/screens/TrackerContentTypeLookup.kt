package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.TrackerTester

/** Stable (captures only [contentType] and [testers]) content-type lambda by item index. */
class TrackerContentTypeLookup(private val contentType: (TrackerTester) -> Any?, private val testers: List<TrackerTester>) : (Int) -> Any? {
    /**
     * Throws if i is outside testers, so indices must come from this same list.
     */
    override fun invoke(i: Int): Any? = contentType(testers[i])
}
