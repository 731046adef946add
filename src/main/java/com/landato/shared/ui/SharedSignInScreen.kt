/*
 * Collects an email and password in remembered Compose state and sends them to the injected
 * AuthService, either to sign in or to create an account. Both buttons go through the local submit
 * function. It checks the fields, sets busy so a spinner replaces the buttons, and launches the
 * auth call in the composition's coroutine scope. Failures go into error, which is shown in red
 * under the fields. Success is reported only through onSignedIn.
 */
package com.landato.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.landato.shared.R
import com.landato.shared.model.UserRole
import com.landato.shared.supabase.AuthService
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Email + password sign-in and sign-up. [onSignedIn] gets true for an account that is ready, false
 * for one that still needs onboarding (a new account, or one whose profile was never written).
 */
@Composable
fun SharedSignInScreen(
    role: UserRole,
    appName: String,
    onSignedIn: (Boolean) -> Unit,
    authService: AuthService = koinInject(),
) {
    // These values are remembered, so they survive recomposition but are reset when the screen
    // leaves the composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // stringResource is composable and cannot be called from submit, which runs from a click
    // handler, so both messages are resolved here during composition.
    val fieldsMissing = stringResource(R.string.email_password_required)
    val signInFailed = stringResource(R.string.sign_in_failed)

    // This is a local function that reads the current state values each time it is called.
    fun submit(signUp: Boolean) {
        // Only blank input is rejected here. For example, "  " counts as missing. Format is left
        // to the auth service.
        if (email.isBlank() || password.isBlank()) {
            error = fieldsMissing
            return
        }
        // The buttons are hidden while busy is true, so a second submit cannot start until the
        // call ends.
        busy = true
        // Clears the previous message so a stale error does not show beside the spinner.
        error = null
        scope.launch {
            try {
                // A new account always reports false, which sends the caller to onboarding.
                if (signUp) {
                    authService.signUp(email.trim(), password)
                    onSignedIn(false)
                } else {
                    // Whatever Boolean signIn returns is passed through as-is: true means ready,
                    // false means onboarding is needed.
                    onSignedIn(authService.signIn(email.trim(), password))
                }
            } catch (e: Exception) {
                // Only the first line of the exception message is shown. For example, "Bad
                // login\ntrace…" shows as "Bad login". A null message falls back to the localized
                // failure text.
                error = e.message?.lineSequence()?.firstOrNull() ?: signInFailed
            } finally {
                // Runs after success and after failure, so the buttons come back in both cases.
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(appName, style = MaterialTheme.typography.headlineMedium)
        // Any role other than COACH gets the player subtitle.
        Text(
            stringResource(if (role == UserRole.COACH) R.string.sign_in_as_coach else R.string.sign_in_as_player),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only while error is non-null; a new submit clears it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The spinner takes the buttons' place for as long as a request is in flight.
        if (busy) {
            CircularProgressIndicator()
        } else {
            Button(onClick = { submit(signUp = false) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.sign_in))
            }
            OutlinedButton(onClick = { submit(signUp = true) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.create_account))
            }
        }
    }
}
