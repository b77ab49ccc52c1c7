/*
 * Returns a click handler that marks this requirement as selected when invoked.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState

import com.torvavia.qa.data.Requirement

internal fun Requirement.selectRequirement(selected: MutableState<Int?>) = {
    selected.value = id
}
