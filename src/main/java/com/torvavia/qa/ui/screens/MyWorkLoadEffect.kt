package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.MyWorkResp

/**
 * Suspends until loadMyWork finishes filling resp and loaded.
 */
suspend fun myWorkLoadEffect(resp: MutableState<MyWorkResp?>, loaded: MutableState<Boolean>) {
    loadMyWork(resp, loaded)
}
