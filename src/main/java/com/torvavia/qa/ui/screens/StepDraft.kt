/*
 * Holds the editable title, action and expected text of one test step as Compose state, so each
 * edit recomposes its readers.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class StepDraft(title: String = "", action: String = "", expected: String = "") {
  var title by mutableStateOf(title)
  var action by mutableStateOf(action)
  var expected by mutableStateOf(expected)
}
