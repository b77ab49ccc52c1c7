/*
 * Formats a pair as "first: second", e.g. ("os", "Linux") gives "os: Linux".
 */
package com.torvavia.qa.ui.screens

private object PairText : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence = "${it.first}: ${it.second}"
}
