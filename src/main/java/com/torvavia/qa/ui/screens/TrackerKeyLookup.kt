package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.TrackerTester

/** Stable (captures only [key] and [testers]) key lambda by item index. */
class TrackerKeyLookup(private val key: (TrackerTester) -> Any, private val testers: List<TrackerTester>) : (Int) -> Any {
    /**
     * Throws if i is outside testers, so indices must come from this same list.
     */
    override fun invoke(i: Int): Any = key(testers[i])
}
