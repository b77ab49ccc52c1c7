/*
 * Tells the server's activityWhere endpoint which screen is shown and whether the app is in the
 * foreground, without blocking callers. labelFor maps a route to a screen name by its first
 * segment, so "case/42?tab=1" gives "Test Case" and null gives "FiniteQA". report skips a repeat
 * of the last view and visibility pair and sends anything new on an IO coroutine, while setVisible
 * resends the last view with a new visibility.
 */
package com.torvavia.qa.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * "What Where" pings for Android. Fire-and-forget: never disturbs the UI.
 */
object Presence {
    /**
     * SupervisorJob keeps one failed ping from cancelling the scope, so later pings still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastView: String = ""
    private var lastVisible: Boolean? = null

    /** Human label for a nav-graph route id. */
    fun labelFor(route: String?): String = when ((route ?: "").substringBefore('/').substringBefore('?')) {
        "dashboard" -> "Dashboard"
        "runs" -> "Runs"
        "runner" -> "Running a Test"
        "report" -> "Run Report"
        "plans" -> "Test Plans"
        "cases" -> "Test Cases"
        "case" -> "Test Case"
        "caseedit" -> "Edit Case"
        "plan" -> "Plan Cases"
        "board" -> "Issue Board"
        "issues" -> "Bugs"
        "newissue" -> "Report Bug"
        "issue" -> "Bug"
        "suites" -> "Guided Suites"
        "sessions", "session" -> "Exploratory"
        "teamactivity" -> "Team Activity"
        "testerwork" -> "Tester Work Review"
        "fleet" -> "Fleet Health"
        "more" -> "More"
        "mywork" -> "My Work"
        "requirements" -> "Requirements"
        "traceability" -> "Traceability"
        "coverage" -> "Coverage"
        "milestones" -> "Milestones"
        "dashboards" -> "Dashboards"
        "notifications" -> "Notifications"
        "chat" -> "Chat"
        "tools" -> "Tools"
        "configs" -> "Configurations"
        "baselines" -> "Baselines"
        "compare" -> "Compare"
        "credits" -> "Tester Credits"
        "settings" -> "Settings"
        else -> "FiniteQA"
    }

    fun report(view: String, visible: Boolean) {
        // A call with the same view and visibility as the last one sends nothing, so
        // report("Runs", true) twice makes one request.
        if (view == lastView && visible == lastVisible) return
        // The pair is recorded before the request starts, so a failed send still counts as
        // reported and an identical call will not retry it.
        lastView = view
        lastVisible = visible
        scope.launch {
            // runCatching swallows any network or server error, so nothing reaches the caller or
            // the scope.
            runCatching {
                Net.api.activityWhere(buildJsonObject {
                    put("view", JsonPrimitive(view))
                    put("visible", JsonPrimitive(visible))
                })
            }
        }
    }

    /** Foreground/background only, keeping the current view. */
    fun setVisible(visible: Boolean) {
        // Before any view has been reported, lastView is empty and "FiniteQA" is sent as the view
        // name.
        report(lastView.ifEmpty { "FiniteQA" }, visible)
    }
}
