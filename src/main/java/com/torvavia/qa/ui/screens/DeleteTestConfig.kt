/*
 * Deletes one config through the network API and reports the outcome in msg; only a successful
 * response sets "Deleted" and then calls reload with the same scope and data.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.TestConfig
import com.torvavia.qa.data.errorText
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteTestConfig(
    config: TestConfig,
    msg: MutableState<String>,
    scope: CoroutineScope,
    data: MutableState<ConfigsResp?>
) {
    val r = Net.api.deleteConfig(config.id)
    if (r.isSuccessful) {
        msg.value = "Deleted"
        reload(scope, data)
    } else {
        msg.value = errorText(r)
    }
}
