package com.torvavia.qa.capture

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Screen-recording state shared between [ScreenRecordService] and the evidence menu: whether a
 * recording is running, and the file of the last finished recording until it is consumed.
 */
object ScreenRecorder {
    private val _recording = MutableStateFlow(false)
    private val _finished = MutableStateFlow<File?>(null)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()
    val finished: StateFlow<File?> = _finished.asStateFlow()

    internal fun started() { _recording.value = true }

    internal fun stopped(file: File?) {
        _recording.value = false
        _finished.value = file
    }

    fun consumeFinished() { _finished.value = null }
}
