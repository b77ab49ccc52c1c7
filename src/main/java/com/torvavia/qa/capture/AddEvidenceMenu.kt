/*
 * Shows an evidence button whose menu offers a camera photo, a screen recording or a gallery image
 * with markup, and sends each resulting file down one shared upload-or-queue path. Camera and
 * screen capture are chains of activity-result launchers: the camera permission result starts the
 * photo capture, and the notification permission result (or a direct call below API 33) starts the
 * screen-capture consent, whose result goes to ScreenRecordService. Finished recordings arrive
 * through ScreenRecorder.finished. While ScreenRecorder.recording is true, only a stop button is
 * shown. Gallery images pass through AnnotateDialog before upload.
 */
package com.torvavia.qa.capture

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.torvavia.qa.data.OfflineRepo
import com.torvavia.qa.data.uploadEvidenceFile
import java.io.File
import kotlinx.coroutines.launch

/**
 * Offline-aware: when there is no connection, evidence is queued for [offlineTarget]
 * and a sync is requested (see [OfflineRepo]).
 */
@Composable
fun AddEvidenceMenu(
    enabled: Boolean = true,
    offlineTarget: Pair<Int, Int>? = null,   // queue here when offline
    onBusy: (Boolean) -> Unit = {},
    onUploaded: (String) -> Unit,
    onQueued: () -> Unit = {},
    onError: (String) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    // Kept in state because the TakePicture callback only receives a boolean, so this is how it
    // knows which file was written.
    var cameraFile by remember { mutableStateOf<File?>(null) }
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    val recording by ScreenRecorder.recording.collectAsState()
    val finished by ScreenRecorder.finished.collectAsState()

    // Uploads when online and reports the URL. If it is offline, or the upload yields null, the
    // file is queued under both parts of offlineTarget and a sync is requested. Without a target,
    // the error callback runs instead. onBusy brackets only the upload step.
    fun uploadOrQueue(file: File) {
        scope.launch {
            onBusy(true)
            // Offline skips the upload entirely, so offline and a null upload result both reach
            // the same queueing branch.
            val url = if (OfflineRepo.online(ctx)) uploadEvidenceFile(file) else null
            onBusy(false)
            if (url != null) onUploaded(url)
            else if (offlineTarget != null) {
                OfflineRepo.queueEvidence(file, offlineTarget.first, offlineTarget.second)
                OfflineRepo.requestSync(ctx); onQueued()
            } else onError("Upload failed — no connection.")
        }
    }

    // When a recording finishes in the background, upload (or queue it).
    LaunchedEffect(finished) {
        // Keyed on finished, so each new value triggers one pass, and null means no recording is
        // waiting.
        val f = finished ?: return@LaunchedEffect
        uploadOrQueue(f)
        // Runs right after the upload coroutine is launched, not after it completes; the coroutine
        // already holds f.
        ScreenRecorder.consumeFinished()
    }

    val takePicture =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            val f = cameraFile
            // A cancelled capture goes to onError, while a success with no remembered file does
            // nothing.
            if (saved && f != null) uploadOrQueue(f) else if (!saved) onError("")
        }

    fun launchPhoto() {
        try {
            val dir = File(ctx.cacheDir, "shots").apply { mkdirs() }
            // The file is remembered before launching so the result callback can find it. The
            // millisecond timestamp gives each capture its own name in cache/shots.
            val f = File(dir, "photo_${System.currentTimeMillis()}.jpg").also { cameraFile = it }
            // The authority has to match a FileProvider declared as packageName plus
            // ".fileprovider"; a mismatch throws and is reported as camera unavailable.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            takePicture.launch(uri)
        } catch (e: Throwable) {
            onError("Camera unavailable.")
        }
    }

    val cameraPerm =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchPhoto() else onError("Camera permission denied.")
        }

    // Screen capture: hand the consent result to the foreground service (which records).
    val screenConsent =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val data = res.data
            // Both a success code and a non-null intent are required, since the service receives
            // the result code together with the consent intent.
            if (res.resultCode == Activity.RESULT_OK && data != null) {
                ScreenRecordService.start(ctx, res.resultCode, data)
            } else onError("Screen record cancelled.")
        }

    fun launchScreenConsent() {
        try {
            // Wrapped so that a failed cast or launch is reported through onError rather than
            // thrown out of the click handler.
            val mpm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            screenConsent.launch(mpm.createScreenCaptureIntent())
        } catch (e: Throwable) {
            onError("Screen recording unavailable.")
        }
    }

    // POST_NOTIFICATIONS is needed before the recording's foreground notification can show.
    val notifPerm =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            launchScreenConsent()   // record even if the notification isn't shown
        }

    // Gallery pick → annotate before saving.
    val pickImage =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) photoUri = uri
        }

    // Driven by the recorder's state flow, so the button flips to stop as soon as the service
    // reports recording.
    if (recording) {
        // Stop button while a recording is running.
        OutlinedButton(onClick = { ScreenRecordService.stop(ctx) }) {
            Text("⏹ Stop recording")
        }
    } else {
        OutlinedButton(onClick = { menuOpen = true }, enabled = enabled) {
            Text("📎 Add evidence")
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = { Text("📷 Camera photo") }, onClick = {
                menuOpen = false; cameraPerm.launch(Manifest.permission.CAMERA)
            })
            // On API 33 and above, the notification permission is requested first, and its
            // callback opens the consent screen whether or not it is granted.
            DropdownMenuItem(text = { Text("🎥 Record screen") }, onClick = {
                menuOpen = false
                if (Build.VERSION.SDK_INT >= 33)
                    notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                else launchScreenConsent()
            })
            DropdownMenuItem(text = { Text("🖼 Gallery + mark up") }, onClick = { menuOpen = false; pickImage.launch("image/*") })
        }
    }

    // The dialog stays up while photoUri is set. Discard and save both clear it, and save also
    // hands the marked-up file to uploadOrQueue.
    photoUri?.let { uri ->
        AnnotateDialog(uri, onDiscard = { photoUri = null }, onSave = { f -> photoUri = null; uploadOrQueue(f) })
    }
}
