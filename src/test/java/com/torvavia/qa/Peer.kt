/*
 * Gives a second user an HTTP session of its own against the stub server, separate from the app's
 * Net client, through its own OkHttp client and an in-memory cookie jar. The login runs in init,
 * so a new Peer is signed in at once. post and get both go through send, which throws on any
 * non-2xx reply and parses the reply body as a JSON object.
 */
package com.torvavia.qa

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The other side of a chat or call: a second user's own session against the stub server. */
class Peer(private val base: String, email: String, password: String) {
    private val jar = mutableListOf<Cookie>()
    private val http = OkHttpClient.Builder().cookieJar(object : CookieJar {
        // Cookies are appended without replacing earlier ones by name, and every stored cookie
        // goes with each request, whatever its URL.
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { jar += cookies }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = jar.toList()
    }).build()

    /**
     * This runs after jar and http are set, because property initializers and init blocks run in
     * declaration order.
     */
    init { post("_auth/login", """{"email":"$email","password":"$password"}""") }

    fun post(path: String, json: String): JsonObject = send(Request.Builder().url(base + path)
        .post(json.toRequestBody("application/json".toMediaType())).build())

    fun get(path: String): JsonObject = send(Request.Builder().url(base + path).build())

    private fun send(r: Request): JsonObject = http.newCall(r).execute().use {
        // The error message names the URL, the status code and the reply body.
        check(it.isSuccessful) { "${r.url}: ${it.code} ${it.body?.string()}" }
        // The body must be a JSON object, or jsonObject throws.
        Json.parseToJsonElement(it.body!!.string()).jsonObject
    }
}
