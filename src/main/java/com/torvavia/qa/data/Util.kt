/*
 * Formats minute durations, turns failed Retrofit responses into a readable message, resolves
 * evidence paths against Net.baseUrl, and uploads evidence images or files through
 * Net.api.uploadEvidence as a multipart "file" part. Both uploads run on the IO dispatcher and
 * turn thrown exceptions, unreadable input and non-success responses into null, so callers only
 * check for a URL.
 */
package com.torvavia.qa.data

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

fun fmtMin(min: Double): String {
  val total = Math.round(min).toInt()
  if (total <= 0) return ""
  // Rounding happens first, so 0.4 gives total 0 and an empty string; 125.0 gives h=2, m=5 → "2h
  // 5m", 120.0 gives "2h", 45.0 gives "45m".
  val h = total / 60; val m = total % 60
  return buildString { if (h > 0 && m > 0) append(h).append("h ").append(m).append("m")
    else if (h > 0) append(h).append("h") else append(total).append("m") }
}

fun errorText(resp: Response<*>): String {
  // Reading the body can throw; a failure becomes null and falls through to the generic message.
  val body = runCatching { resp.errorBody()?.string() }.getOrNull()
  // Only a JSON object with a "detail" key is used: a string detail yields its text, and any other
  // JSON value yields its serialized form; the inner return leaves errorText directly because
  // runCatching is inline.
  if (!body.isNullOrBlank()) runCatching {
    (Net.json.parseToJsonElement(body) as? kotlinx.serialization.json.JsonObject)?.get("detail")
      ?.let { return ((it as? kotlinx.serialization.json.JsonPrimitive)?.content ?: it.toString()).trim() }
  }
  return "Error ${resp.code()}"
}

/**
 * Needed because this extension compiles to the same JVM signature as the top-level
 * errorText(Response).
 */
@JvmName("errorTextOf")
fun Response<*>.errorText(): String = errorText(this)

/** Resolves a server-relative evidence path against the base URL; absolute URLs pass through. */
fun evidenceUrl(e: String) =
  if (e.startsWith("http")) e else if (e.startsWith("/")) Net.baseUrl.trimEnd('/') + e else e

/** Uploads the image behind a content Uri → URL, or null on failure. */
suspend fun uploadShot(context: android.content.Context, uri: android.net.Uri): String? =
  kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    runCatching {
      // A Uri that cannot be opened yields null instead of an empty upload.
      val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
      val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
      // The extension only names the part's filename; the content type sent stays the resolved
      // mime.
      val ext = when { mime.contains("png") -> "png"; mime.contains("webp") -> "webp"; else -> "jpg" }
      val part = okhttp3.MultipartBody.Part.createFormData(
        "file", "shot.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull()))
      val r = Net.api.uploadEvidence(part)
      if (r.isSuccessful) r.body()?.url else null
    }.getOrNull()
  }

/** MIME from a filename extension. */
fun mimeForExt(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
  "png" -> "image/png"; "webp"    -> "image/webp"; "mp4" -> "video/mp4"; "webm" -> "video/webm"; else -> "image/jpeg"
}

/** Upload an evidence file → URL, or null. */
suspend fun uploadEvidenceFile(file: java.io.File): String? =
  kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    runCatching {
      // Missing or zero-length files return null without making a request.
      if (!file.exists() || file.length() == 0L) return@runCatching null
      val mime = mimeForExt(file.name)
      val part = okhttp3.MultipartBody.Part.createFormData(
        "file", file.name, file.readBytes().toRequestBody(mime.toMediaTypeOrNull()))
      val r = Net.api.uploadEvidence(part)
      if (r.isSuccessful) r.body()?.url else null
    }.getOrNull()
  }
