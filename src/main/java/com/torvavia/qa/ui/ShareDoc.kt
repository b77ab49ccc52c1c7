/*
 * Downloads a report as HTML on the IO dispatcher, saves it in the cache's shots folder and opens
 * a share chooser with a FileProvider content URI. Failures return a message string, and null
 * means the chooser was started.
 */
package com.torvavia.qa.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.errorText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A generated report document pulled as HTML and shared
 *  by handing the file to a chooser. Null on success, or an error message. */
suspend fun shareReportDocument(
    context: Context,
    type: String,
    id: Int,
    label: String,
): String? = withContext(Dispatchers.IO) {
    val response = try {
        Net.api.reportDocument(type, id)
    } catch (t: Throwable) { return@withContext "Network error: ${t.message}" }
    if (!response.isSuccessful) return@withContext response.errorText()
    val html = response.body()?.string().orEmpty()
    if (html.isBlank()) return@withContext "Empty document"
    try {
        val dir = File(context.cacheDir, "shots").apply { mkdirs() }
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // and the result is capped at 40 characters, so "Q3 report/v2" gives "Q3_report_v2". An
        // empty label falls back to type.
        val safe = label.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40).ifBlank { type }
        // An id of zero or less is named "all", and the same inputs overwrite the same file.
        val file = File(dir, "finiteqa_${type}_${if (id > 0) id else "all"}_$safe.html")
        file.writeText(html)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            this.type = "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "FiniteQA $type report")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The new-task flag allows starting from a context that is not an Activity.
        context.startActivity(
            Intent.createChooser(send, "Share $type report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        null
    } catch (t: Throwable) { "Could not share: ${t.message}" }
}
