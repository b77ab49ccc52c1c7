package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for test configurations (browser / OS / device): the list that
// the run-start picker and the compare grid read. Create and delete belong with the configurations job.

import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.TestConfig

/** The configurations, seeded with three. */
class ConfigState {
    val configs = mutableListOf(
        TestConfig(1, "Chrome desktop", "Chrome", "Windows 11", "Desktop", "1920x1080", is_default = 1),
        TestConfig(2, "Safari iPhone", "Safari", "iOS 18", "iPhone 15", "393x852"),
        TestConfig(3, "Firefox Linux", "Firefox", "Ubuntu 24.04", "Desktop", "1366x768"),
    )
}

fun configsOf(server: StubServer): MutableList<TestConfig> = server.state { ConfigState() }.configs

fun StubServer.configRoutes() {
    get("api/configs") { requireUser(); ConfigsResp(configsOf(server).toList()) }
}
