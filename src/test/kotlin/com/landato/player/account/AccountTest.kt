/*
 * Drives sign-up, sign-in and session restore from the Coaching tab's sign-in screen, starting
 * each test from an empty backend. Sign-up and a correct password on an account with no profile
 * row both lead to the display-name step. That step writes the player's profile row. Restore is
 * tested by stopping Koin and rerunning the application's onCreate. This builds a fresh graph and
 * client, which must bring back the saved session after a sign-in and find none after sign-out.
 */
package com.landato.player.account

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.landato.player.AppTest
import com.landato.player.PlayerApplication
import com.landato.shared.supabase.AuthService
import com.landato.stubs.supabase.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Waiting for Create account confirms the form is showing before any field is typed into.
     */
    private fun openSignInFromCoaching() {
        launch()
        compose.onNode(hasText("Coaching") and isSelectable()).performClick()
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Create account")
    }

    private fun enter(email: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
    }

    @Test fun newAccountSignsUpOnboardsAndSeesItsConversations() {
        openSignInFromCoaching()
        enter("nora@example.com", "secret1")
        compose.onNodeWithText("Create account").performClick()
        waitForText("What should coaches call you?")
        compose.onNodeWithText("Display name").performTextInput("Nora New")
        compose.onNodeWithText("Continue").performClick()

        waitForText("No conversations yet")
        // single() also proves that onboarding inserted exactly one row into the profiles table,
        // which starts empty.
        val row = SupabaseStandIn.rows("profiles").single()
        assertEquals("Nora New", row["display_name"]!!.jsonPrimitive.content)
        assertEquals("player", row["role"]!!.jsonPrimitive.content)
    }

    @Test fun emptyFieldOrWrongPasswordShowsAnErrorAndStays() {
        SupabaseStandIn.createUser("sam@example.com", "secret1")
        openSignInFromCoaching()
        // Both fields are still empty here, so this click must produce the form's own error
        // message.
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Enter your email and password")

        enter("sam@example.com", "wrong-password")
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Invalid login credentials", substring = true)
        compose.onNodeWithText("Create account").assertExists()
        // The failed attempt must leave the auth state signed out as well as showing the error.
        assertFalse(koin<AuthService>().isAuthenticated.value)

        // The right password of an account that never finished onboarding leads there.
        compose.onNodeWithText("Password").performTextReplacement("secret1")
        // This account has a user but no profile row, so the right password must lead to the
        // display-name step.
        compose.onNodeWithText("Sign in").performClick()
        waitForText("What should coaches call you?")
    }

    @Test fun savedSessionIsRestoredAtTheNextStartUntilSignOut() {
        signedInPlayer(name = "Rita Restored")
        // The next start: a new Koin graph (new Supabase client) from the application's own start.
        stopKoin()
        // Stopping Koin and rerunning onCreate builds a new graph, as a cold start would. The
        // stored name appearing on Profile proves the session was read back.
        ApplicationProvider.getApplicationContext<PlayerApplication>().onCreate()
        launch()
        compose.onNode(hasText("Profile") and isSelectable()).performClick()
        waitForText("Rita Restored")

        runBlocking { koin<AuthService>().signOut() }
        stopKoin()
        ApplicationProvider.getApplicationContext<PlayerApplication>().onCreate()
        // After signOut, restoring on a fresh graph must leave the player signed out.
        runBlocking { koin<AuthService>().restoreSession() }
        assertFalse(koin<AuthService>().isAuthenticated.value)
    }
}
