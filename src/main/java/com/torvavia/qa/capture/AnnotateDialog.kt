package com.torvavia.qa.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File

/**
 * Shows a picked picture so the tester can draw on it (red strokes), then saves the marked-up
 * picture as a JPEG under cacheDir/shots and hands the file to [onSave].
 */
@Composable
fun AnnotateDialog(uri: Uri, onDiscard: () -> Unit, onSave: (File) -> Unit) {
    val ctx = LocalContext.current
    val bitmap = remember(uri) {
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    val strokes = remember(uri) { mutableStateListOf<List<Offset>>() }
    var current by remember(uri) { mutableStateOf<List<Offset>>(emptyList()) }
    var size by remember { mutableStateOf(IntSize(1, 1)) }

    Dialog(onDismissRequest = onDiscard) {
        Surface(shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(12.dp)) {
                Text("Mark up the picture", style = MaterialTheme.typography.titleMedium)
                if (bitmap == null) Text("Could not read that image.", color = MaterialTheme.colorScheme.error)
                else Box(Modifier.fillMaxWidth().padding(top = 8.dp)
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
                    .onSizeChanged { size = it }) {
                    Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.matchParentSize())
                    Canvas(Modifier.matchParentSize().pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = { current = listOf(it) },
                            onDrag = { c, _ -> current = current + c.position },
                            onDragEnd = { strokes.add(current); current = emptyList() },
                        )
                    }) {
                        (strokes + listOf(current)).filter { it.size > 1 }.forEach { pts ->
                            val path = Path().apply { moveTo(pts[0].x, pts[0].y); pts.drop(1).forEach { lineTo(it.x, it.y) } }
                            drawPath(path, Color.Red, style = Stroke(width = 6f))
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDiscard) { Text("Discard") }
                    OutlinedButton(onClick = { strokes.clear() }, enabled = strokes.isNotEmpty()) { Text("Clear") }
                    Button(onClick = {
                        val b = bitmap ?: return@Button
                        onSave(saveAnnotated(ctx.cacheDir, b, strokes.toList(), size))
                    }, enabled = bitmap != null) { Text("Save") }
                }
            }
        }
    }
}

/** Draws the strokes (given in view pixels of [view]) onto a copy of [src] and writes it as JPEG. */
private fun saveAnnotated(cacheDir: File, src: Bitmap, strokes: List<List<Offset>>, view: IntSize): File {
    val out = src.copy(Bitmap.Config.ARGB_8888, true)
    val c = android.graphics.Canvas(out)
    val sx = out.width.toFloat() / view.width.coerceAtLeast(1); val sy = out.height.toFloat() / view.height.coerceAtLeast(1)
    val paint = Paint().apply { color = android.graphics.Color.RED; strokeWidth = 6f * sx; style = Paint.Style.STROKE; isAntiAlias = true }
    strokes.filter { it.size > 1 }.forEach { pts ->
        pts.zipWithNext { a, b -> c.drawLine(a.x * sx, a.y * sy, b.x * sx, b.y * sy, paint) }
    }
    val f = File(File(cacheDir, "shots").apply { mkdirs() }, "annotated_${System.currentTimeMillis()}.jpg")
    f.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return f
}
