/*
 * Falls back to approved-based counts when completed or pending is not positive.
 */
package com.torvavia.qa.data

import kotlin.ranges.coerceAtLeast

val Prog.completedOrDerived: Int get() = if (completed > 0) completed else approved
/**
 * With total 10 and approved 12 this yields 0, not -2.
 */
val Prog.pendingOrDerived: Int get() = if (pending > 0) pending else (total - approved).coerceAtLeast(0)
