/*
 * Locks the app behind a biometric or the device credential. biometricAvailable checks whether
 * either authenticator can be used. promptBiometric shows the system prompt and reports the
 * outcome through callbacks run on the main executor.
 */
package com.torvavia.qa.ui

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// Biometric (+ device credential) app lock.
private const val AUTHENTICATORS =
    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

fun biometricAvailable(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

fun promptBiometric(activity: FragmentActivity, onSuccess: () -> Unit, onFail: () -> Unit = {}) {
    val executor = ContextCompat.getMainExecutor(activity)
    val prompt = BiometricPrompt(
        activity, executor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            // Only errors, including user cancellation, reach onFail. An unrecognised biometric
            // goes to onAuthenticationFailed, which is not overridden, so the prompt stays open
            // for another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFail()
        }
    )
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock FiniteQA")
        .setSubtitle("Verify it's you to open the QA console")
        .setAllowedAuthenticators(AUTHENTICATORS)
        .build()
    prompt.authenticate(info)
}
