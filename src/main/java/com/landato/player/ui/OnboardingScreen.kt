/*
 * Shows the shared onboarding flow for the player role and passes the caller's completion callback
 * through unchanged.
 */
package com.landato.player.ui

import androidx.compose.runtime.Composable
import com.landato.shared.model.UserRole
import com.landato.shared.ui.SharedOnboardingScreen

@Composable
fun OnboardingScreen(
    onComplete: () -> Unit
) {
    SharedOnboardingScreen(
        role = UserRole.PLAYER,
        onComplete = onComplete
    )
}
