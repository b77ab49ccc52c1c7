/*
 * Holds one request form's six text fields as an immutable value.
 */
package com.torvavia.qa.ui.screens

data class ReqForm(val title: String, val description: String, val status: String, val app: String, val ext_ref: String, val source_url: String)
