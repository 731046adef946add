package com.landato.player.ui

import androidx.compose.runtime.Composable

@Composable
fun PracticeGuidanceScreen(onContinue: () -> Unit, onBack: () -> Unit) {
    TODO()
}
