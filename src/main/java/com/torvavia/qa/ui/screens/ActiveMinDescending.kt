/*
 * Sorts TeamDay entries largest active_min first by swapping the compared arguments.
 */
package com.torvavia.qa.ui.screens

import com.torvavia.qa.data.TeamDay

internal class ActiveMinDescending : Comparator<TeamDay> {
  override fun compare(
    a: TeamDay,
    b: TeamDay
  ): Int = compareValues(b.active_min, a.active_min)
}
