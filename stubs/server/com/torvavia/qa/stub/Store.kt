package com.torvavia.qa.stub

// The stand-in backend's in-memory state (see StubServer.kt). Collections are public and mutable so
// every route area can read and change them; app models are immutable, so change one with copy().

import com.torvavia.qa.data.CatGroup
import com.torvavia.qa.data.DeviceReg
import com.torvavia.qa.data.Feature
import com.torvavia.qa.data.Issue
import com.torvavia.qa.data.Plan
import com.torvavia.qa.data.Reaction
import com.torvavia.qa.data.Review
import com.torvavia.qa.data.StepResult
import com.torvavia.qa.data.Suite
import com.torvavia.qa.data.WhoAmI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class User(
    val email: String, var name: String, var role: String, var password: String,
    var designation: String = "", var org: String = "",
    /** The current one-time code of a user with MFA (null = no MFA). */
    var mfaCode: String? = null,
    /** Unused recovery codes; each works once. */
    val recoveryCodes: MutableList<String> = mutableListOf(),
) {
    fun who() = WhoAmI(email, name, role, designation, org)
}

class StepRec(
    val title: String, val action: String = "", val expected: String = "",
    var result: StepResult? = null, var remark: Boolean = false,
    /** A draft kept until the step is recorded (a draft on a recorded step merges into its result). */
    var draftNote: String = "", var draftEvidence: String = "",
    var sharedStep: String = "", var datasetRow: Int = -1,
)

class RunRec(
    val id: Int, var suiteId: String, var suiteName: String, var app: String, var tester: String,
    var environment: String = "", var build: String = "", val steps: MutableList<StepRec> = mutableListOf(),
    var featureId: Int = 0, var reviewId: Int = 0, var configId: Int = 0,
    var datasetId: Int = 0, var datasetName: String = "", var datasetRow: Int = -1,
    var gherkin: String = "", var testType: String = "",
) {
    var status = "in_progress"
    var adminStatus = ""
    var adminBy = ""
    var notes = ""
    val startedMs = System.currentTimeMillis()
    val startedAt = now()
    var finishedMs = 0L
    var finishedAt = ""
    var reaction: Reaction? = null
    var signedOffReviewId = 0
}

class Upload(val name: String, val type: String, val bytes: ByteArray, val by: String)

class Store {
    val users = mutableListOf<User>()
    /** session token → email */
    val sessions = mutableMapOf<String, String>()
    /** MFA ticket → email */
    val mfaTickets = mutableMapOf<String, String>()
    val catalog = mutableListOf<CatGroup>()
    val features = mutableListOf<Feature>()
    val suites = mutableListOf<Suite>()
    val issues = mutableListOf<Issue>()
    val plans = mutableListOf<Plan>()
    val reviews = mutableListOf<Review>()
    val runs = mutableListOf<RunRec>()
    /** device token → (user email, registration) */
    val devices = mutableMapOf<String, Pair<String, DeviceReg>>()
    /** file name under /uploads/ → file */
    val uploads = mutableMapOf<String, Upload>()
    var androidBuild = 7
    var androidVersion = "1.5.0"

    private var seq = 1000
    fun nextId(): Int = ++seq

    init { seed() }

    fun user(email: String) = users.firstOrNull { it.email.equals(email, true) }
    fun feature(id: Int) = features.firstOrNull { it.id == id } ?: fail(404, "No such test case")
    fun run(id: Int) = runs.firstOrNull { it.id == id } ?: fail(404, "No such run")
    fun review(id: Int) = reviews.firstOrNull { it.id == id } ?: fail(404, "No such review")
    /** A case's verdict: the status of its latest decided review (null = untested), else the one it holds. */
    fun verdict(f: Feature): String? = reviews.lastOrNull { it.feature_id == f.id && it.status != "pending" }?.status ?: f.cur
    val apps get() = catalog.flatMap { it.apps }
}

fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
fun tcNo(featureId: Int) = "TC-%04d".format(featureId)
