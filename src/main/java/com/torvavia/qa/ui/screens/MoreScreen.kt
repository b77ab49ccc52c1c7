/*
 * Renders the "More" tab as one scrolling column: a profile card, a reaction toggle, link cards, a
 * biometric-lock switch and a sign-out button. Every link card only calls the lambda passed in for
 * it, so all navigation stays with the caller. The lambdas with defaults may be left out, and
 * their cards then do nothing when tapped. The lock preference is read from Net into local Compose
 * state once, and each toggle writes the new value to both.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.ui.QaCard
import com.torvavia.qa.ui.ReactionToggle
import com.torvavia.qa.ui.biometricAvailable
import com.torvavia.qa.ui.theme.QaColors

import kotlinx.coroutines.launch

@Composable
fun MoreScreen(
    me: WhoAmI,
    onCoverage: () -> Unit,
    onRuns: () -> Unit,
    onMilestones: () -> Unit,
    onCodeChanges: () -> Unit,
    onTeamActivity: () -> Unit,
    onFleet: () -> Unit,
    onSuites: () -> Unit,
    onTools: () -> Unit,
    onSettings: () -> Unit,
    onRequirements: () -> Unit,
    onTraceability: () -> Unit,
    onBaselines: () -> Unit,
    onSessions: () -> Unit,
    onConfigs: () -> Unit,
    onCompare: () -> Unit,
    onDashboards: () -> Unit = {},
    onIssueBoard: () -> Unit = {},
    onNotifications: () -> Unit = {},
    onMyWork: () -> Unit = {},
    myWorkCount: Int = 0,
    onReview: () -> Unit = {},
    onCredits: () -> Unit = {},
    onChat: () -> Unit = {},
    onLogout: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Computed once while the screen stays composed, so a lock enrolled in the meantime is not
    // noticed until the screen is composed again.
    val biometricSupported = remember { biometricAvailable(context) }
    // Net is read only on first composition. After that, lockState drives the switch and
    // onCheckedChange keeps it in step with the stored value.
    val lockState = remember { mutableStateOf(Net.biometricLockEnabled()) }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(14.dp)
    ) {
        Text("More", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))

        QaCard {
            // Falls back to the email when the name is empty, so the heading is never blank for a
            // user who has an email.
            Text(me.name.ifEmpty { me.email }, fontWeight = FontWeight.SemiBold)
            Text(me.email, color = QaColors.muted, fontSize = 12.sp)
            // The `+` belongs only to the else branch, so the designation is appended for
            // non-admins only. For example, designation "Lead" gives "Testing Engineer · Lead",
            // while an admin always sees "Admin".
            val role = if (me.isAdmin) "Admin" else "Testing Engineer" +
                    (if (me.designation.isNotEmpty()) " · ${me.designation}" else "")
            Text(role, color = QaColors.muted, fontSize = 12.sp)
            if (me.org.isNotEmpty()) {
                Text(me.org, color = QaColors.muted, fontSize = 12.sp)
            }
            // The same version text is repeated in the footer, so both must be changed together.
            Text("v1.5.0", modifier = Modifier.padding(top = 3.dp), color = QaColors.muted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))

        ReactionToggle()

        Spacer(Modifier.height(10.dp))

        // The count appears only when it is positive. For example, 3 gives "🎯 My Work (3)", while
        // 0 or a negative value gives the plain title.
        MoreLink(
            if (myWorkCount > 0) "🎯 My Work ($myWorkCount)" else "🎯 My Work",
            "Retest bounces + cases assigned to you",
            onMyWork
        )
        // Admins and non-admins share one callback and see different wording only.
        MoreLink(
            if (me.isAdmin) "💬 Chat & Live Tracker" else "💬 Chat with admin",
            if (me.isAdmin) "Message testers + watch who's online & running what"
            else "Ask the admin or the assistant — get help fast",
            onChat
        )
        MoreLink("🔔 Notifications", "Your inbox — mentions, assignments, reviews", onNotifications)
        MoreLink("🗂️ Issue board", "Kanban — move bugs across statuses", onIssueBoard)
        MoreLink("📈 Dashboards", "Saved coverage & reporting views", onDashboards)
        MoreLink("🏅 Tester credits", "Leaderboard — credits for approved cases", onCredits)

        // Biometric app lock; the switch is disabled when the device has no enrolled lock.
        QaCard(Modifier.padding(bottom = 8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text("🔒 Require biometric unlock", fontWeight = FontWeight.SemiBold)
                    Text(
                        if (biometricSupported) "Ask for fingerprint / face / PIN when opening the app"
                        else "No biometric or device lock enrolled on this device",
                        color = QaColors.muted, fontSize = 12.sp
                    )
                }
                // When the device cannot do biometrics, the switch shows off even if the saved
                // preference is on. The stored value is left untouched in that case.
                val lockOn = lockState.value && biometricSupported
                // While disabled, the switch cannot fire onCheckedChange, so the preference is
                // only written on devices that report support.
                Switch(
                    checked = lockOn,
                    onCheckedChange = { lockState.value = it; Net.setBiometricLock(it) },
                    enabled = biometricSupported
                )
            }
        }

        MoreLink("🧪 Runs & Reports", "Every guided run + its report", onRuns)
        MoreLink("🧭 Guided suites", "Seeded step-by-step checklists", onSuites)
        MoreLink("🧭 Exploratory sessions", "Charter-driven, time-boxed testing", onSessions)
        MoreLink("🖥 Test configurations", "Browser / OS / device matrix", onConfigs)
        MoreLink("📊 Config comparison", "Same case across configs — spot regressions", onCompare)
        MoreLink("📊 Coverage & pass rate", "Overall + per-app coverage + trend", onCoverage)
        MoreLink("📋 Requirements", "Requirements + coverage + linked cases", onRequirements)
        MoreLink("🕸️ Traceability matrix", "Requirements × covering cases · gaps", onTraceability)
        MoreLink("🌿 Baselines", "Master + branch suites · diff & merge", onBaselines)
        MoreLink("🏁 Milestones / Releases", "Release cycles & progress", onMilestones)
        MoreLink("🛠️ Tools", "HTTP probe · TLS check · DNS check", onTools)
        // These five cards are never added to the column for non-admins, so their callbacks are
        // never invoked there.
        if (me.isAdmin) {
            MoreLink("⏱ Tester activity", "Every engineer's working time, per day", onTeamActivity)
            MoreLink("🗂 Tester work review", "Sign-offs per tester → bulk approve · verify gate", onReview)
            MoreLink("📡 Fleet health", "Status / latency / version sweep", onFleet)
            MoreLink("🧩 Code Changes", "Repo commits → sign off & approve", onCodeChanges)
            MoreLink("⚙️ Settings", "FiniteTime interlink · GitHub tracking", onSettings)
        }

        Spacer(Modifier.height(20.dp))
        // The logout call sits inside runCatching, so a failed or thrown request still lets
        // Net.clearUser and onLogout run. They run in that order, after the request finishes,
        // inside the composition's coroutine scope.
        OutlinedButton(
            onClick = {
                scope.launch { runCatching { Net.api.logout() }; Net.clearUser(); onLogout() }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Sign out") }

        Spacer(Modifier.height(20.dp))
        Text(
            "FiniteQA Android v1.5.0 · qa-portal.example",
            color = QaColors.muted, fontSize = 11.sp
        )
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Renders one tappable card with a bold title and a muted subtitle. It is used for every
 * navigation entry above.
 */
@Composable
private fun MoreLink(title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the 8dp gap at the bottom of each card is
    // also part of the tap area.
    QaCard(Modifier.clickable(onClick = onClick).padding(bottom = 8.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = QaColors.muted, fontSize = 12.sp)
    }
}
