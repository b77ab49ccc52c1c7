/*
 * Signs a user in by password, and when the user has an MFA code, hands out a one-off ticket that
 * _auth/mfa exchanges for that code or for a recovery code, each recovery code being usable once.
 * A session is a random token mapped to the email and set as a cookie, and logout removes it. The
 * other routes serve identity, catalog, version and device tokens, plus evidence files kept in
 * memory under an id-prefixed, sanitised name and served back from uploads.
 */
package com.torvavia.qa.stub

// Stand-in backend (see StubServer.kt): login with MFA, logout, whoami, catalog, version, devices,
// evidence upload and the uploaded files.

import com.torvavia.qa.data.Catalog
import com.torvavia.qa.data.DeviceReg
import com.torvavia.qa.data.EvidenceResp
import com.torvavia.qa.data.LoginReq
import com.torvavia.qa.data.LoginResp
import com.torvavia.qa.data.MfaReq
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun Call.startSession(u: User): LoginResp {
    val token = UUID.randomUUID().toString()
    db.sessions[token] = u.email
    setCookie("${Call.SESSION_COOKIE}=$token; Path=/; Max-Age=2592000; HttpOnly")
    return LoginResp(ok = true)
}

fun StubServer.coreRoutes() {
    post("_auth/login") {
        val req = body(LoginReq.serializer())
        val u = db.user(req.email.trim())
        if (u == null || u.password != req.password) fail(401, "Invalid email or password.")
        if (u.mfaCode == null) startSession(u)
        else UUID.randomUUID().toString().let { t -> db.mfaTickets[t] = u.email; LoginResp(mfa_required = true, ticket = t) }
    }
    post("_auth/mfa") {
        val req = body(MfaReq.serializer())
        val u = db.mfaTickets[req.ticket]?.let { db.user(it) } ?: fail(401, "Sign-in expired, log in again.")
        when {
            req.code.isNotBlank() -> if (req.code.trim() != u.mfaCode) fail(401, "Invalid code.")
            req.recovery_code.isNotBlank() -> if (!u.recoveryCodes.remove(req.recovery_code.trim())) fail(401, "Invalid recovery code.")
            else -> fail(400, "Enter a code or a recovery code.")
        }
        db.mfaTickets.remove(req.ticket)
        startSession(u)
    }
    post("_auth/logout") {
        sessionToken?.let { db.sessions.remove(it) }
        setCookie("${Call.SESSION_COOKIE}=; Path=/; Max-Age=0")
        null
    }
    get("api/whoami") { requireUser().who() }
    get("api/catalog") { requireUser(); Catalog(db.catalog.toList()) }
    get("api/version") { buildJsonObject { put("android_build", db.androidBuild); put("android_version", db.androidVersion) } }
    post("api/devices") {
        val reg = body(DeviceReg.serializer())
        if (reg.token.isBlank()) fail(400, "Missing token")
        db.devices[reg.token] = (user?.email ?: "") to reg
        null
    }
    post("api/evidence") {
        val u = requireUser()
        val p = parts["file"] ?: fail(400, "Missing file")
        if (p.bytes.isEmpty()) fail(400, "Empty file")
        val name = "${db.nextId()}-${p.filename.ifBlank { "upload" }.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        db.uploads[name] = Upload(name, p.type.ifBlank { "application/octet-stream" }, p.bytes, u.email)
        EvidenceResp("/uploads/$name")
    }
    get("uploads/{name}") { db.uploads[str("name")]?.let { Raw(it.bytes, it.type) } ?: fail(404, "No such file") }
}
