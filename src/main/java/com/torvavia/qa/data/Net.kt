/*
 * Builds the app's single Retrofit API over an OkHttp client with a persistent cookie jar, and
 * keeps the logged-in user and a biometric-lock flag in private preferences. init, or ensure which
 * calls it only when api is unset, must run before api, cookieJar or the user methods are touched.
 * The biometric helpers instead return false or do nothing until then. The saved user is stored as
 * JSON under one key, using the same lenient Json that decodes responses.
 */
package com.torvavia.qa.data

import android.content.Context
import android.content.SharedPreferences
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * The server Net uses when the qa.server system property is not set.
 */
const val BASE_URL = "https://qa-testing.example/"

/** App-wide Retrofit + cookie store. */
object Net {
    lateinit var api: Api
        private set
    lateinit var cookieJar: PrefsCookieJar
        private set
    private lateinit var userPrefs: SharedPreferences

    /** The server: the `qa.server` system property when set, else [BASE_URL]. */
    val baseUrl: String get() = System.getProperty("qa.server") ?: BASE_URL

    /** A failed call's message as the server gave it. */
    class ApiError(val msg: String) : Exception(msg)

    /**
     * Skips unknown keys, accepts loosely formatted JSON and swaps invalid values such as null for
     * field defaults, so extra server fields don't fail decoding.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true; explicitNulls = false }

    fun init(context: Context) {
        val app = context.applicationContext
        cookieJar = PrefsCookieJar(app)
        userPrefs = app.getSharedPreferences("finiteqa_user", Context.MODE_PRIVATE)

        val okhttp = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .followRedirects(false)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build()

        api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okhttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(Api::class.java)
    }

    /** Persist the logged-in identity. */
    fun saveUser(u: WhoAmI) = userPrefs
        .edit().putString("u", json.encodeToString(WhoAmI.serializer(), u)).apply()

    /**
     * Returns null when nothing is saved or the stored JSON fails to decode.
     */
    fun savedUser(): WhoAmI? = userPrefs.getString("u", null)
        ?.let { runCatching { json.decodeFromString(WhoAmI.serializer(), it) }.getOrNull() }

    /**
     * Clearing the whole preferences file also resets the biometric-lock flag to off.
     */
    fun clearUser() { userPrefs.edit().clear().apply(); cookieJar.clear() }

    fun ensure(context: Context) { if (!::api.isInitialized) init(context) }

    fun biometricLockEnabled(): Boolean =
        if (::userPrefs.isInitialized) userPrefs.getBoolean("biometric_lock", false) else false
    fun setBiometricLock(enabled: Boolean) {
        if (::userPrefs.isInitialized) userPrefs.edit().putBoolean("biometric_lock", enabled).apply()
    }
}
