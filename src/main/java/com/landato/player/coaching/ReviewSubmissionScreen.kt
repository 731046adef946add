package com.landato.player.coaching

import androidx.compose.runtime.Composable

@Composable
fun ReviewSubmissionScreen(coachId: String, onBack: () -> Unit) {
    TODO()
}
