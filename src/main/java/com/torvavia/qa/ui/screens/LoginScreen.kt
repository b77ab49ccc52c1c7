/*
 * Signs the user in over one or two steps, and the ticket state decides which form is drawn.
 * submit() sends the email and password to login while no ticket is held, or sends the ticket with
 * a code to mfa once one is. handle() reads each answer: an MFA demand stores the ticket and
 * switches forms, a refusal sets err, and success fetches whoami, saves the user and then calls
 * onLoggedIn. The busy flag keeps a second request from starting while one is still in flight.
 */
package com.torvavia.qa.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavia.qa.data.LoginReq
import com.torvavia.qa.data.LoginResp
import com.torvavia.qa.data.MfaReq
import com.torvavia.qa.data.Net
import com.torvavia.qa.data.WhoAmI
import com.torvavia.qa.data.errorText
import com.torvavia.qa.ui.theme.QaColors
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Email + password; when the server answers mfa_required, a second step sends the ticket with a
 * code or a recovery code. Then whoami is saved and [onLoggedIn] gets the user.
 */
@Composable
fun LoginScreen(onLoggedIn: (WhoAmI) -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty ticket means the email and password step; a non-empty ticket means the verification
    // step.
    var ticket by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Decides whether the typed code goes into MfaReq's recovery_code field or its code field.
    var recovery by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }

    // A login or MFA answer: the next step, or the server's message.
    suspend fun handle(r: Response<LoginResp>) {
        val b = r.body()
        when {
            // An HTTP error or a missing body is checked first, so b is known to be non-null in
            // the branches below.
            !r.isSuccessful || b == null -> err = errorText(r)
            // mfa_required is tested before ok, so an answer asking for MFA never reaches the ok
            // check; code is cleared for the new field.
            b.mfa_required -> { ticket = b.ticket; code = ""; err = "" }
            // An empty detail falls back to "Sign-in failed".
            !b.ok -> err = b.detail.ifEmpty { "Sign-in failed" }
            else -> {
                val w = Net.api.whoami()
                val me = w.body()
                // If whoami fails, the user stays on this screen with the error shown and
                // onLoggedIn is not called.
                if (!w.isSuccessful || me == null) { err = errorText(w); return }
                // The user is saved before onLoggedIn runs, so the caller sees the stored user.
                Net.saveUser(me)
                onLoggedIn(me)
            }
        }
    }

    fun submit() {
        // This backs up the disabled buttons, so a repeated tap cannot send a second request.
        if (busy) return
        busy = true; err = ""
        scope.launch {
            // Exceptions from login, mfa or whoami all land in onFailure; a null message shows
            // "Network error".
            runCatching {
                // The email and code are trimmed, but the password is sent exactly as typed.
                handle(
                    if (ticket.isEmpty()) Net.api.login(LoginReq(email.trim(), password))
                    else Net.api.mfa(if (recovery) MfaReq(ticket, recovery_code = code.trim()) else MfaReq(ticket, code = code.trim()))
                )
            }.onFailure { err = it.message ?: "Network error" }
            // Reached after both success and failure, which re-enables the buttons.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("FiniteQA", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (ticket.isEmpty()) {
            Text("Sign in to the QA console", color = QaColors.muted)
            OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
            OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            // A password made only of spaces still enables the button, because it is checked with
            // isNotEmpty rather than isNotBlank.
            Button(onClick = { submit() }, enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Signing in…" else "Sign in") }
        } else {
            Text("Two-step verification", fontWeight = FontWeight.SemiBold)
            Text(if (recovery) "Enter one of your recovery codes" else "Enter the code from your authenticator app",
                color = QaColors.muted)
            OutlinedTextField(code, { code = it }, label = { Text(if (recovery) "Recovery code" else "Code") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = { submit() }, enabled = !busy && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Verifying…" else "Verify") }
            // Switching modes clears the code, so a half-typed value is not sent in the other
            // field.
            TextButton(onClick = { recovery = !recovery; code = "" }) {
                Text(if (recovery) "Use an authenticator code" else "Use a recovery code")
            }
            // Clearing the ticket brings back the first step, with the email and password kept.
            TextButton(onClick = { ticket = ""; code = ""; err = "" }) { Text("← Back") }
        }
        // One error line serves both steps.
        if (err.isNotEmpty()) Text(err, color = QaColors.bad)
    }
}
