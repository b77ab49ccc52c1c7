/*
 * Wraps deleting one test config as a no-argument function value, so each call launches
 * deleteTestConfig in the given scope with the shared message and data states.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.runtime.MutableState
import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.TestConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteConfigAction(
    private val scope: CoroutineScope,
    private val config: TestConfig,
    private val msg: MutableState<String>,
    private val data: MutableState<ConfigsResp?>
) : () -> Unit {

    override fun invoke() {
        scope.launch { deleteTestConfig(config, msg, scope, data) }
    }
}
