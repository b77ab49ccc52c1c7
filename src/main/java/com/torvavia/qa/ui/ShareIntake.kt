package com.torvavia.qa.ui

import android.net.Uri

/**
 * The defaults describe a normal launch with nothing shared.
 */
data class ShareIntake(
    /** The app was opened directly to create an issue. */
    val openNewIssue: Boolean = false,
    /** The image shared to the app, if any. */
    val imageUri: Uri? = null,
)
