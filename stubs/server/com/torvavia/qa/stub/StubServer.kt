package com.torvavia.qa.stub

/*
 * Stands in for the app's web backend (data/Api.kt), which is not available: a small in-memory HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver), started in-process by the tests and the start.
 * Every answer is computed from its in-memory state (Store, seeded in Seed.kt); errors answer
 * {"detail": "..."} with a 4xx code.
 *
 * API for route areas
 * - `val s = StubServer().start()`; `s.url` is "http://127.0.0.1:PORT/"; `s.reset()` restores the seed
 *   (a fresh Store, and every area's extra state dropped); `s.stop()`.
 * - Each area lives in its own file `<Area>Routes.kt` as `fun StubServer.<area>Routes() { ... }`, added
 *   to the list in `init` below. Inside, register handlers:
 *       get("api/runs/{id}") { db.run(int("id")).json() }
 *       post("api/issues/{id}") { val b = body; ...; enc(issue) }
 *   with get/post/put/delete(pattern) { ... }. `{name}` captures one path segment. Routes match in
 *   registration order, so register literal routes (api/runs/compare) before api/runs/{id}.
 * - The handler runs on `Call` (a request): `str("id")`/`int("id")` path params (a non-number id answers
 *   404), `q("status")` query params ("" when absent), `body` the JSON body (JsonObject, {} when none),
 *   `body(Model.serializer())` the body decoded into an app model (absent keys take the model's
 *   defaults, as the app omits them), `parts` the multipart parts by name (filename, type, bytes),
 *   `user` the session's user or null, `requireUser()` / `requireAdmin()` (401 / 403 otherwise),
 *   `db` the store, `server` this server.
 * - It returns a JsonElement (`enc(x)` encodes any @Serializable value or list of them with all defaults
 *   written; the app's models in com.torvavia.qa.data may be reused), a single @Serializable object,
 *   `Raw(bytes, type)` for files/text, or Unit/null for {"ok": true}.
 * - Errors: `fail(404, "No such run")` (throws HttpError(code, detail)) → {"detail": "No such run"}.
 * - State: `db` (Store.kt) holds the seeded collections, public and mutable; `db.nextId()` gives a new id.
 *   An area that needs more state keeps it in its own class and reaches it with
 *   `state { MyAreaState() }` (one instance per server, dropped on reset).
 * - Seed credentials: see Seed.kt (admin, tester, MFA user).
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

/** An error answer: [code] with {"detail": detail}. */
class HttpError(val code: Int, val detail: String) : Exception(detail)

fun fail(code: Int, detail: String): Nothing = throw HttpError(code, detail)

/** A non-JSON answer (an uploaded file, plain text). */
class Raw(val bytes: ByteArray, val type: String, val code: Int = 200)

/** One multipart part. */
class Part(val name: String, val filename: String, val type: String, val bytes: ByteArray)

/** JSON as the server writes and reads it: every default written, unknown keys ignored. */
val stubJson = Json { encodeDefaults = true; ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

inline fun <reified T> enc(v: T): JsonElement = stubJson.encodeToJsonElement(serializer<T>(), v)

class StubServer {
    private class Route(val method: String, val segs: List<String>, val handler: Call.() -> Any?)

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    @Volatile var db = Store()
        private set
    private val extras = HashMap<Class<*>, Any>()

    init {
        listOf<StubServer.() -> Unit>(
            { coreRoutes() },
            { homeRoutes() },
            // Before runRoutes: api/runs/compare must match ahead of api/runs/{id}.
            { caseRoutes() },
            { configRoutes() },
            { sessionRoutes() },
            { runRoutes() },
            { issueRoutes() },
            { runsRoutes() },
            { chatRoutes() },
            { callRoutes() },
            { planRoutes() },
            { requirementRoutes() },
            { baselineRoutes() },
            { reportRoutes() },
            { adminRoutes() },
        ).forEach { it() }
    }

    val port: Int get() = http?.address?.port ?: error("not started")
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer {
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        h.createContext("/") { ex -> handle(ex) }
        h.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        h.start()
        http = h
        return this
    }

    fun stop() { http?.stop(0); http = null }

    /** Back to the seed: a fresh store and no area state. */
    @Synchronized fun reset() { db = Store(); extras.clear() }

    /** An area's own state, created on first use and dropped on [reset]. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized fun <T : Any> state(cls: Class<T>, init: () -> T): T = extras.getOrPut(cls, init) as T
    inline fun <reified T : Any> state(noinline init: () -> T): T = state(T::class.java, init)

    fun get(pattern: String, h: Call.() -> Any?) = add("GET", pattern, h)
    fun post(pattern: String, h: Call.() -> Any?) = add("POST", pattern, h)
    fun put(pattern: String, h: Call.() -> Any?) = add("PUT", pattern, h)
    fun delete(pattern: String, h: Call.() -> Any?) = add("DELETE", pattern, h)
    private fun add(method: String, pattern: String, h: Call.() -> Any?) {
        routes += Route(method, pattern.trim('/').split('/'), h)
    }

    private fun match(segs: List<String>, path: List<String>): Map<String, String>? {
        if (segs.size != path.size) return null
        val out = HashMap<String, String>()
        for (i in segs.indices) {
            val s = segs[i]
            if (s.startsWith("{") && s.endsWith("}")) out[s.substring(1, s.length - 1)] = path[i]
            else if (s != path[i]) return null
        }
        return out
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json"
        val bytes: ByteArray = try {
            val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            var params: Map<String, String>? = null
            var pathMatched = false
            val route = routes.firstOrNull { r ->
                val m = match(r.segs, path)
                if (m != null) pathMatched = true
                (m != null && r.method == ex.requestMethod).also { if (it) params = m }
            } ?: fail(if (pathMatched) 405 else 404, if (pathMatched) "Method not allowed" else "Not found")
            val call = Call(this, ex, params!!)
            val out = synchronized(this) { route.handler(call) }
            call.cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
            when (out) {
                is Raw -> { code = out.code; type = out.type; out.bytes }
                else -> toJson(out).toString().toByteArray()
            }
        } catch (e: HttpError) {
            code = e.code
            buildJsonObject { put("detail", e.detail) }.toString().toByteArray()
        } catch (e: Exception) {
            code = 500
            buildJsonObject { put("detail", e.toString()) }.toString().toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun toJson(out: Any?): JsonElement = when (out) {
        null, Unit -> buildJsonObject { put("ok", true) }
        is JsonElement -> out
        else -> stubJson.encodeToJsonElement(serializer(out.javaClass), out)
    }
}

/** One request, as a handler sees it. */
class Call(val server: StubServer, val ex: HttpExchange, private val params: Map<String, String>) {
    val db: Store get() = server.db
    internal val cookies = mutableListOf<String>()

    fun str(name: String): String = params[name] ?: fail(400, "Missing $name")
    fun int(name: String): Int = str(name).toIntOrNull() ?: fail(404, "Not found")

    val query: Map<String, String> by lazy {
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
    fun q(name: String): String = query[name] ?: ""

    val bytes: ByteArray by lazy { ex.requestBody.use { it.readBytes() } }
    private val contentType: String get() = ex.requestHeaders.getFirst("Content-Type") ?: ""

    /** The JSON body; {} when there is none or it is not a JSON object. */
    val body: JsonObject by lazy {
        if (bytes.isEmpty() || contentType.startsWith("multipart")) JsonObject(emptyMap())
        else runCatching { stubJson.parseToJsonElement(String(bytes)) as? JsonObject }.getOrNull()
            ?: fail(400, "Invalid JSON body")
    }

    /** The body decoded into a model; keys the app omitted take the model's defaults. */
    fun <T> body(s: KSerializer<T>): T =
        runCatching { stubJson.decodeFromJsonElement(s, body) }.getOrElse { fail(422, "Invalid request: ${it.message}") }

    /** A body field as text ("" when absent). */
    fun field(name: String): String = (body[name] as? JsonPrimitive)?.takeUnless { it.content == "null" && !it.isString }?.content ?: ""

    /** Multipart parts by name. */
    val parts: Map<String, Part> by lazy {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return@lazy emptyMap()
        val text = String(bytes, Charsets.ISO_8859_1)
        text.split("--$boundary").mapNotNull { chunk ->
            val sep = chunk.indexOf("\r\n\r\n")
            if (sep < 0) return@mapNotNull null
            val head = chunk.substring(0, sep)
            val content = chunk.substring(sep + 4).removeSuffix("\r\n")
            val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
            val name = Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
            val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim() ?: ""
            Part(name, file, type, content.toByteArray(Charsets.ISO_8859_1))
        }.associateBy { it.name }
    }

    /** The session cookie's value, if any. */
    val sessionToken: String? get() = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')

    val user: User? get() = sessionToken?.let { db.sessions[it] }?.let { db.user(it) }
    fun requireUser(): User = user ?: fail(401, "Not logged in")
    fun requireAdmin(): User = requireUser().also { if (it.role != "admin") fail(403, "Admins only") }

    fun setCookie(value: String) { cookies += value }

    companion object { const val SESSION_COOKIE = "qa_session" }
}
