package com.landato.player.coaching

import androidx.compose.runtime.Composable

@Composable
fun CoachProfileScreen(
    coachId: String,
    onPurchaseCredits: (String) -> Unit,
    onSubmitForReview: (String) -> Unit,
    onBack: () -> Unit,
    onSignInRequired: () -> Unit,
) {
    TODO()
}
