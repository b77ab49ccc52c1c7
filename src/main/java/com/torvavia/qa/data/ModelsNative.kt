/*
 * Builds a four-line plain-text summary of the device, Android version, app build and screen
 * metrics from Build fields and caller-supplied values.
 */
package com.torvavia.qa.data

import android.os.Build

fun deviceContextBlock(
    appVersion: String,
    appVersionCode: Long,
    screenWidthDp: Int,
    screenHeightDp: Int,
    density: Float,
    densityDpi: Int,
): String = buildString {
    append("Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})\n")
    append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
    append("App build: $appVersion ($appVersionCode)\n")
    // The last line has no trailing newline.
    append("Screen: ${screenWidthDp}×${screenHeightDp} dp · ${density}x · ${densityDpi} dpi")
}
