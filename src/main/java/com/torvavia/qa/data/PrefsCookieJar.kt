/*
 * Keeps OkHttp cookies in an in-memory list mirrored to a private SharedPreferences string set: it
 * reloads them at construction, replaces and rewrites them on each response, filters them per
 * request, and clear() wipes both copies. Every public method locks on the jar.
 */
package com.torvavia.qa.data

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A [CookieJar] backed by SharedPreferences so the web session survives app restarts.
 */
class PrefsCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("finiteqa_cookies", Context.MODE_PRIVATE)
    private val store = mutableListOf<Cookie>()

    init {
        // Each entry is "domain|||cookie text". The domain becomes an https URL host so
        // Cookie.parse can rebuild the cookie, and entries with no domain prefix or that fail to
        // parse are dropped.
        prefs.getStringSet("c", emptySet())!!.forEach { s ->
            val i = s.indexOf("|||")
            if (i > 0) {
                val host = s.substring(0, i)
                val url = HttpUrl.Builder().scheme("https").host(host).build()
                Cookie.parse(url, s.substring(i + 3))?.let { store.add(it) }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { nc ->
            store.removeAll { it.name == nc.name && it.domain == nc.domain && it.path == nc.path }
            store.add(nc)
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies leave memory here but stay in prefs until the next persist().
        store.removeAll { it.expiresAt < now }
        return store.filter { it.matches(url) }
    }

    /** A live (non-expired) session cookie exists. */
    @Synchronized
    fun hasSession(): Boolean {
        val now = System.currentTimeMillis()
        return store.any { it.expiresAt > now && (it.name.contains("session", true) || it.name.startsWith("fs_")) }
    }

    private fun persist() {
        val set = store.map { "${it.domain}|||$it" }.toHashSet()
        prefs.edit().putStringSet("c", set).apply()
    }

    @Synchronized
    fun clear() {
        store.clear()
        prefs.edit().clear().apply()
    }
}
