/*
 * Drives the app end to end under Robolectric against the in-process stub server: each test
 * launches MainActivity through UiTest, clicks through Compose screens by their visible text, then
 * checks both what shows and what the server's db recorded. The @Before step sets a validated
 * network, a fresh WorkManager that executes nothing, and a snoozed coach card. network(false)
 * later turns the device offline so the app queues work in its local database, and runSync plays
 * the job scheduler by running SyncWorker directly. finishedRun prepares runs through the API
 * before launch, and reflection reaches private fields of Fx, WorkManagerImpl and
 * ScreenRecordService where the UI gives no handle.
 */
package com.torvavia.qa.runs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.torvavia.qa.capture.ScreenRecordService
import com.torvavia.qa.data.Net
import com.torvavia.qa.ui.Coach
import com.torvavia.qa.ui.Fx
import com.torvavia.qa.data.OfflineRepo
import com.torvavia.qa.data.RunReviewReq
import com.torvavia.qa.data.StepReq
import com.torvavia.qa.data.StepResult
import com.torvavia.qa.data.SuiteRunReq
import com.torvavia.qa.data.SyncWorker
import com.torvavia.qa.data.db.QaDb
import com.torvavia.qa.data.errorText
import com.torvavia.qa.stub.tc
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import android.net.ConnectivityManager
import android.os.SystemClock
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvavia.qa.UiTest
import com.torvavia.qa.stub.RunRec
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Guided suites, the runner, the runs list and the run report, driven from MainActivity. */
class RunsTest : UiTest() {
    /**
     * Runs before every test, so each one starts online with a freshly initialized WorkManager and
     * the coach card out of the way.
     */
    @Before fun online() {
        // Validated, so the app treats the device as online; the offline test flips this later
        // with network(validated = false).
        network(validated = true)
        // What the androidx.startup provider does at process start, which Robolectric skips.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Clears any delegate left from an earlier test, so WorkManager.getInstance hands out the
        // instance initialized below rather than an old one.
        WorkManagerImpl.setDelegate(null)
        // The system's job scheduler is played by runSync, so WorkManager itself runs nothing.
        WorkManager.initialize(app, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build())
        // The tester snoozed the coach card earlier, so it does not cover the screens.
        app.getSharedPreferences("finiteqa_user", Context.MODE_PRIVATE).edit().putLong("coach_snooze", Long.MAX_VALUE).apply()
    }

    /** Plays the device's network: connected, validated or not. */
    fun network(validated: Boolean) {
        // Robolectric's ConnectivityManager shadow lets the test set the capabilities that the app
        // reads for the active network.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // INTERNET is always set, so validated = false plays a network that is connected but not
        // validated rather than no network at all.
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Waits for the text first because screens fill in from the server asynchronously; the scroll
     * brings rows below the fold into view before the click. onNodeWithText fails when the text
     * matches more than one node.
     */
    fun click(text: String) { waitText(text); rule.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * Copies the list under the server's lock, so it can be read while requests from the app may
     * still be adding runs.
     */
    fun runs(): List<RunRec> = synchronized(server) { server.db.runs.toList() }

    /** From More → Guided suites, runs the first suite. */
    fun openRunner(email: String = TESTER): RunRec {
        launch(email)
        rule.onNodeWithText("More").performClick()
        click("🧭 Guided suites")
        waitText("Run suite")
        // Index 0 is the Run suite button of the first suite in list order.
        rule.onAllNodesWithText("Run suite")[0].performClick()
        waitText("Step 1: Open the shop")
        // The run just started is expected to be the last one the server stored.
        return runs().last()
    }

    @Test fun suitesAreListedByCategoryAndARunOpensTheRunner() {
        launch()
        rule.onNodeWithText("More").performClick()
        click("🧭 Guided suites")
        waitText("smoke")
        rule.onNodeWithText("regression").assertExists()
        rule.onNodeWithText("Wallet regression").assertExists()
        // Index 1 opens the second suite, which the assertion below expects to be
        // wallet-regression.
        rule.onAllNodesWithText("Run suite")[1].performScrollTo().performClick()
        waitText("Step 1: Log in")
        // The header of the single run the server holds: on step 1 of 4 with nothing answered yet.
        waitText("Run #${runs().single().id} · step 1 of 4 · 0 answered")
        assertEquals("wallet-regression", runs().single().suiteId)
    }

    /** Opens the dropdown showing [current] and picks [option] from its menu. */
    fun pick(current: String, option: String) {
        click(current)
        // Matches the option only inside the popup, since the same text may also show elsewhere on
        // the screen.
        rule.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    /**
     * The qualifier gives this test alone a 3000dp-tall screen.
     */
    @Config(qualifiers = "w480dp-h3000dp") @Test fun runnerRecordsStepsKeepsDraftsAndFinishesIntoTheReport() {
        launch()
        rule.onNodeWithText("Cases").performClick()
        click("Send money")
        pick("No dataset", "Transfers"); pick("Row 1", "Row 2: contact=Bob, amount=250")
        click("▶ Start run")
        waitText("Step 1: Log in")
        val run = runs().last()
        waitText("dataset: Transfers") // the run's meta is read after the run itself
        rule.onNodeWithText("row 1").assertExists()
        rule.onNodeWithText("shared: Log in").assertExists()
        rule.onNodeWithText("🥒 Gherkin").assertExists()
        // Remark with an empty note is refused with a prompt; the second click, after the note is
        // typed, records step 1 as a pass with remark, as the asserts at the end check.
        click("Remark")
        waitText("Add the remark note.")
        rule.onNodeWithText("Notes / remark").performTextInput("Slow to load")
        click("Remark")
        waitText("Step 2: Pick a contact")
        // Typed but not answered: Next leaves step 2 without a result and keeps this text as a
        // draft on the server.
        rule.onNodeWithText("Notes / remark").performTextInput("Half done")
        click("Next →")
        waitText("Step 3: Send 10 EUR")
        // Index 1 is step 2; the draft reaches the server asynchronously, hence the wait.
        rule.waitUntil(10_000) { synchronized(server) { run.steps[1].draftNote } == "Half done" }
        click("Fail")
        waitText("A note is required to fail a step.")
        rule.onNodeWithText("Notes / remark").performTextInput("Pay button dead")
        click("Fail")
        // Steps 1 and 3 are answered, step 2 is still open.
        waitText("2 answered", substring = true)
        click("← Prev")
        // Going back and skipping answers step 2; results are kept per step, so the run ends with
        // pass, skip, fail in step order.
        click("Skip")
        waitText("3 answered", substring = true) // the skip is back, so Submit is enabled again
        // The last cheer was a while ago, so the finish gets its own.
        val lastFire = Fx::class.java.getDeclaredField("lastFire").apply { isAccessible = true }
        // Setting lastFire two seconds back and then waiting for a larger value proves that a new
        // cheer ran on finish, whatever lastFire held before.
        val before = SystemClock.uptimeMillis() - 2_000
        lastFire.setLong(Fx, before)
        click("Submit run")
        waitText("Report — Send money")
        rule.waitUntil(10_000) { lastFire.getLong(Fx) > before } // the finish was cheered
        // The run is checked through the server's record: one failed step leaves it failed, and
        // its reaction tier is catch.
        assertEquals("catch", run.reaction?.tier)
        assertTrue(Coach.celebrateMode)
        assertEquals("failed", run.status)
        assertEquals(listOf("pass", "skip", "fail"), run.steps.map { it.result?.status })
        assertEquals(true, run.steps[0].remark)
        rule.onNodeWithText("Passed w/ remarks").assertExists()
        rule.onNodeWithText("Pay button dead").assertExists()
    }

    /** Plays the camera: writes a picture into the file the app asked for and answers RESULT_OK. */
    fun takePhoto() {
        click("📎 Add evidence")
        click("📷 Camera photo")
        // onActivity runs on the main thread; the shadow hands back the capture intent the app
        // started, so the test can answer it.
        scenario!!.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
            val uri = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The bytes go to cache/shots under the output uri's last path segment, the file that
            // uri is expected to name, before RESULT_OK tells the app the capture is done.
            File(app.cacheDir, "shots/${uri.lastPathSegment}").writeBytes(PNG)
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
        }
    }

    /** Runs the queued sync as the system's job scheduler would. */
    fun runSync(): ListenableWorker.Result {
        // WorkerParameters needs an executor and a task executor; both run on this single thread.
        val ex = Executors.newSingleThreadExecutor()
        // The factory returns null and the progress and foreground updaters throw, so a SyncWorker
        // that called either of them would fail the test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            ex, Dispatchers.Default, WorkManagerTaskExecutor(ex), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        // doWork is a suspend call; runBlocking waits for its Result, which the offline test
        // compares with success().
        return runBlocking { SyncWorker(app, params).doWork() }
    }

    /**
     * Reads the current count of queued sync items from the app's local database, taking only the
     * first value of the flow.
     */
    val pending: Int get() = runBlocking(Dispatchers.IO) { QaDb.get(app).dao().pendingTotal().first() }

    @Test fun offlineStepsDraftsEvidenceAndFinishAreQueuedThenSynced() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val run = openRunner()
        // Offline from here: the remark, the draft and the photo all stay on the device.
        network(validated = false)
        rule.onNodeWithText("Notes / remark").performTextInput("Seen offline")
        click("Remark")
        waitText("Step 2: Search for a product")
        rule.onNodeWithText("Saved offline — will sync when online.").assertExists()
        rule.onNodeWithText("Notes / remark").performTextInput("Draft offline")
        takePhoto()
        waitText("Evidence queued offline — will sync.")
        click("Next →")
        // Three queued items, the step 1 result, the step 2 draft and its evidence, which the
        // asserts after the sync find on the server.
        waitText("⏳ 3 pending sync")
        // Nothing has reached the server while the device was offline.
        assertEquals(null, run.steps[0].result)
        network(validated = true)
        // WorkManager here executes nothing, so runSync below is what uploads the queue.
        click("Sync now")
        assertEquals(ListenableWorker.Result.success(), runSync())
        // The banner goes away once the app sees its queue empty.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("pending sync", true).fetchSemanticsNodes().isEmpty() }
        synchronized(server) {
            assertEquals(StepResult("pass", "Seen offline", ""), run.steps[0].result)
            assertEquals("Draft offline", run.steps[1].draftNote)
            // The queued photo was uploaded, and the draft now points at the server's copy.
            assertTrue(run.steps[1].draftEvidence.startsWith("/uploads/"))
        }
        network(validated = false)
        click("Submit run")
        waitText("Report — Shop smoke")
        assertEquals(2, pending) // the last step's draft and the finish
        network(validated = true)
        runSync()
        assertEquals(0, pending)
        // The finish, applied only by the second sync, is what sets the run's status.
        assertEquals("passed", run.status)
    }

    @Test fun evidenceFromCameraGalleryWithMarkUpAndScreenRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val run = openRunner()
        takePhoto()
        // The camera photo is the first attachment.
        waitText("1 attached")
        // Gallery: the picked picture is marked up, then saved and uploaded.
        val pic = File(app.cacheDir, "picked.png").apply { writeBytes(PNG) }
        click("📎 Add evidence")
        click("🖼 Gallery + mark up")
        scenario!!.onActivity { a ->
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
            // The pick answers with a file uri to the PNG written into cacheDir above.
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        }
        waitText("Mark up the picture")
        // A short swipe inside the mark-up dialog draws a stroke before saving.
        rule.onNode(isDialog()).performTouchInput { swipe(center, center + Offset(60f, 40f)) }
        rule.onNodeWithText("Save").performClick()
        waitText("2 attached")
        // Screen recording: the consent (with a stand-in projection) goes to the recording service.
        click("📎 Add evidence")
        click("🎥 Record screen")
        // The binder goes under the extra key the system uses for a media projection consent.
        val consent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection()) })
        scenario!!.onActivity { a -> shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent) }
        // Lets the app handle the result, which starts the recording service.
        rule.waitForIdle()
        // Robolectric records the service start without running it; the test builds the service
        // from that intent and delivers its first start command.
        val service = Robolectric.buildService(ScreenRecordService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // What the encoder writes into the recorder's output file.
        (ScreenRecordService::class.java.getDeclaredField("file").apply { isAccessible = true }.get(service.get()) as File).writeBytes(PNG)
        // Stopping makes the app start the service again; that intent is delivered below as a
        // second start command with start id 2.
        click("⏹ Stop recording")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitText("3 attached")
        // Expects the two pictures to be uploaded as JPEG and the recording as MP4.
        synchronized(server) { assertEquals(listOf("image/jpeg", "image/jpeg", "video/mp4"), server.db.uploads.values.map { it.type }) }
    }

    /** A media projection as the system hands it over with the user's consent. */
    fun projection(): IBinder {
        // The interface is loaded by name through reflection.
        val cls = Class.forName("android.media.projection.IMediaProjection")
        // lateinit because the proxy and the binder refer to each other.
        lateinit var binder: Binder
        // Every proxy call is answered by the method's shape: asBinder gives the binder, boolean
        // methods true, int methods 0, anything else null.
        val impl = Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, m, _ ->
            when { m.name == "asBinder" -> binder; m.returnType == Boolean::class.javaPrimitiveType -> true
                m.returnType == Int::class.javaPrimitiveType -> 0; else -> null }
        }
        // queryLocalInterface returns the proxy for any descriptor, so turning the binder back
        // into IMediaProjection in the same process yields the proxy without a transact call.
        binder = object : Binder() { override fun queryLocalInterface(d: String) = impl as IInterface }
        return binder
    }

    /** Finishes a run as the tester through the API: of case [feature], or of the shop suite. */
    fun finishedRun(feature: Int = 0): Int = runBlocking {
        loginAs(TESTER)
        // A case run and a suite run answer with different bodies, hence run_id in one and id in
        // the other.
        val id = if (feature > 0) Net.api.startRun(feature, buildJsonObject {}).body()!!.run_id
            else Net.api.startSuiteRun(SuiteRunReq("shop-smoke")).body()!!.id
        // Only step 0 is answered before finishing, which the runs list shows as 1/3 steps.
        Net.api.recordStep(id, 0, StepReq("pass", "Fine"))
        Net.api.finishRun(id, buildJsonObject { put("notes", "") })
        id
    }

    fun openReport(title: String) {
        rule.onNodeWithText("More").performClick()
        click("🧪 Runs & Reports")
        waitText(title)
        // Opens the first row that shows the title.
        rule.onAllNodesWithText(title)[0].performClick()
        waitText("Report — $title")
    }

    @Test fun runsListOpensTheReport() {
        val id = finishedRun()
        launch()
        rule.onNodeWithText("More").performClick()
        click("🧪 Runs & Reports")
        // Row summary of the run from finishedRun: one of three steps answered and no fails.
        waitText("1/3 steps · 0 fail(s) · $TESTER")
        click("#$id")
        waitText("Report — Shop smoke")
        rule.onNodeWithText("Fine").assertExists()
    }

    @Test fun reportApprovesTheCaseReviewsRunsAndSharesTheDocument() {
        val case = finishedRun(feature = 1)
        // Two suite runs for the run reviews below, made after the case run.
        val a = finishedRun(); val b = finishedRun()
        launch(ADMIN)
        openReport("Guest checkout")
        click("✔ Approve TC-0001")
        waitText("Approved ✓")
        // The approval lands on the test case review the case run is linked to.
        assertEquals("approved", server.db.tc(server.db.run(case).reviewId)!!.status)
        click("↗ Export / Share")
        // The share intent starts asynchronously; peek checks for it without taking it off the
        // queue that nextStartedActivity reads below.
        rule.waitUntil(10_000) { scenario!!.let { s -> var i: Intent? = null; s.onActivity { i = shadowOf(it).peekNextStartedActivity() }; i != null } }
        scenario!!.onActivity { act ->
            val chooser = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/html", send.type)
            // The shared document is read back through the content resolver from the stream uri.
            val html = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.reader().readText()
            assertTrue(html, html.contains("Run #$case"))
        }
        rule.onNodeWithText("← Runs").performClick()
        waitText("#$b")
        rule.onAllNodesWithText("#$b")[0].performClick()
        click("Dismiss")
        waitText("Dismissed")
        click("✔ Approve")
        waitText("Run approved ✓")
        rule.onNodeWithText("← Runs").performClick()
        waitText("#$a")
        rule.onAllNodesWithText("#$a")[0].performClick()
        click("↩ Reopen")
        waitText("Sent back to tester")
        synchronized(server) {
            assertEquals("approved" to ADMIN, server.db.run(b).let { it.adminStatus to it.adminBy })
            // Reopening sends the run back to in_progress as well as setting its admin status.
            assertEquals("in_progress" to "reopened", server.db.run(a).let { it.status to it.adminStatus })
        }
    }

    @Test fun rejectingTheSignedOffCaseReopensIt() {
        val case = finishedRun(feature = 1)
        launch(ADMIN)
        openReport("Guest checkout")
        click("Reject")
        waitText("Rejected")
        // Rejecting puts the test case review back to reopened.
        assertEquals("reopened", server.db.tc(server.db.run(case).reviewId)!!.status)
    }

    @Test fun aDroppedReviewDecisionSaysItFailed() {
        val case = finishedRun(feature = 1)
        // With this route dropped, both decisions below are expected to fail and the review to
        // stay signed_off.
        drop("POST", "api/features/reviews/{rid}/approve")
        launch(ADMIN)
        openReport("Guest checkout")
        click("✔ Approve TC-0001")
        waitText("Approve failed")
        click("Reject")
        waitText("Reject failed")
        assertEquals("signed_off", server.db.tc(server.db.run(case).reviewId)!!.status)
    }

    @Test fun runReviewIsForAdminsAndFinishedRunsOnly() = runBlocking {
        val done = finishedRun()
        // finishedRun left the tester logged in, so this call is made as a tester.
        assertEquals("Admins only", Net.api.reviewRun(done, RunReviewReq("approve")).errorText())
        // Started as the tester and left unfinished, for the in-progress check below.
        val open = Net.api.startSuiteRun(SuiteRunReq("shop-smoke")).body()!!.id
        loginAs(ADMIN, ADMIN_PASS)
        assertEquals("The run is still in progress.", Net.api.reviewRun(open, RunReviewReq("approve")).errorText())
        assertEquals("Unknown action redo", Net.api.reviewRun(done, RunReviewReq("redo")).errorText())
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
    }
}
