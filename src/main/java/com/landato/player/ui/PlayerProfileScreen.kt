package com.landato.player.ui

import androidx.compose.runtime.Composable

@Composable
fun PlayerProfileScreen(onSignIn: () -> Unit) {
    TODO()
}
