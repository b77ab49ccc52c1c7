/*
 * Puts master baselines ahead of the rest.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.Baseline

class MasterFirstComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a = o1 as Baseline
        val b = o2 as Baseline
        // Arguments are swapped, so true sorts before false.
        return compareValues(b.is_master, a.is_master)
    }
}
