/*
 * Builds a new config from the trimmed form field states, sends it through the network API, clears
 * the busy flag, then calls exactly one of onSaved or onError.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.NewConfig
import com.torvavia.qa.data.errorText

internal suspend fun saveConfig(
    onSaved: () -> Unit,
    onError: (String) -> Unit,
    name: MutableState<String>,
    browser: MutableState<String>,
    os: MutableState<String>,
    device: MutableState<String>,
    viewport: MutableState<String>,
    notes: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Any failure while sending is treated like an unsuccessful response.
    val response = runCatching {
        val item = NewConfig(
            name = name.value.trim(),
            browser = browser.value.trim(),
            os = os.value.trim(),
            device = device.value.trim(),
            viewport = viewport.value.trim(),
            notes = notes.value.trim()
        )
        Net.api.createConfig(item)
    }.getOrNull()

    // Cleared before either callback runs, whether the request succeeded, returned an error or
    // threw.
    busy.value = false

    if (response != null && response.isSuccessful) {
        onSaved()
    } else {
        // A thrown failure leaves response null, so the fixed fallback text is used; otherwise
        // errorText describes the unsuccessful response.
        val message = response?.let { errorText(it) } ?: "Could not save."
        onError(message)
    }
}
