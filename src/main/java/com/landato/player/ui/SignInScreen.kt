/*
 * Shows the shared sign-in screen for the player role with a fixed title and forwards its
 * callback.
 */
package com.landato.player.ui

import androidx.compose.runtime.Composable
import com.landato.shared.model.UserRole
import com.landato.shared.ui.SharedSignInScreen

@Composable
fun SignInScreen(onSignedIn: (Boolean) -> Unit) {
    SharedSignInScreen(
        UserRole.PLAYER,
        "Sample Coach App",
        onSignedIn
    )
}
