/*
 * Holds a token with the platform, model and OS version, which default to values read from
 * android.os.Build.
 */
package com.torvavia.qa.data

import android.os.Build
import kotlinx.serialization.Serializable

/**
 * app_version stays empty unless the caller passes it.
 */
@Serializable
data class DeviceReg(
    val token: String,
    val platform: String = "android",
    val model: String = "${Build.MANUFACTURER} ${Build.MODEL}",
    val os: String = "Android ${Build.VERSION.RELEASE}",
    val app_version: String = "",
)
