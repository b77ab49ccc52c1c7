package com.torvavia.qa.ui.screens

/**
 * Holds a dialog title, a heading and its body lines in order.
 */
private data class TwResultDlg(val title: String, val head: String, val lines: List<String>)
