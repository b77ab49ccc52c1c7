/*
 * Holds three seeded test configurations in server state and serves list, create, partial update
 * and delete. Create rejects a blank name or one equal, ignoring case, to an existing name; update
 * copies in only the keys present in the body.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt) for test configurations (browser / OS / device): the list that
// the run-start picker and the compare grid read, and the configurations screen's create, update and delete.

import com.torvavia.qa.data.ConfigsResp
import com.torvavia.qa.data.NewConfig
import com.torvavia.qa.data.TestConfig
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
    post("api/configs") {
        requireAdmin()
        val req = body(NewConfig.serializer())
        if (req.name.isBlank()) fail(400, "Name is required.")
        if (configsOf(server).any { it.name.equals(req.name.trim(), true) }) fail(400, "A configuration with this name exists.")
        val c = TestConfig(db.nextId(), req.name.trim(), req.browser, req.os, req.device, req.viewport, req.notes)
        configsOf(server) += c
        buildJsonObject { put("ok", true); put("id", c.id) }
    }
    put("api/configs/{id}") {
        requireAdmin()
        val list = configsOf(server)
        val i = list.indexOfFirst { it.id == int("id") }.takeIf { it >= 0 } ?: fail(404, "No such configuration")
        var c = list[i]
        if ("name" in body) c = c.copy(name = field("name").ifBlank { fail(400, "Name is required.") })
        if ("browser" in body) c = c.copy(browser = field("browser"))
        if ("os" in body) c = c.copy(os = field("os"))
        if ("device" in body) c = c.copy(device = field("device"))
        if ("viewport" in body) c = c.copy(viewport = field("viewport"))
        if ("notes" in body) c = c.copy(notes = field("notes"))
        list[i] = c
        c
    }
    delete("api/configs/{id}") {
        requireAdmin()
        if (!configsOf(server).removeIf { it.id == int("id") }) fail(404, "No such configuration")
        null
    }
}
